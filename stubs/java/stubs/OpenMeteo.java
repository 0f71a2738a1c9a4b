// Stands in for Open-Meteo.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for Open-Meteo: geocoding-api.open-meteo.com/v1/search (a small gazetteer of real
 * places, matched by name prefix in any of its spellings) and api.open-meteo.com/v1/forecast (the
 * "current" block computed from the coordinates and the time: temperature by latitude and hour,
 * is_day from the solar hour at that longitude, a weather code from the place and the hour).
 */
public final class OpenMeteo implements HttpHandler {

    /** names (|-separated), latitude, longitude, country, country code, timezone. */
    private static final String[][] PLACES = {
            {"Kyiv|Київ|Kiev|Киев", "50.45466", "30.5238", "Україна", "UA", "Europe/Kyiv"},
            {"Lviv|Львів|Lwów", "49.83826", "24.02324", "Україна", "UA", "Europe/Kyiv"},
            {"Odesa|Одеса|Odessa", "46.47747", "30.73262", "Україна", "UA", "Europe/Kyiv"},
            {"Kharkiv|Харків", "49.98081", "36.25272", "Україна", "UA", "Europe/Kyiv"},
            {"London", "51.50853", "-0.12574", "United Kingdom", "GB", "Europe/London"},
            {"Berlin", "52.52437", "13.41053", "Deutschland", "DE", "Europe/Berlin"},
            {"Warsaw|Warszawa|Варшава", "52.22977", "21.01178", "Polska", "PL", "Europe/Warsaw"},
            {"New York", "40.71427", "-74.00597", "United States", "US", "America/New_York"},
            {"Tokyo|東京", "35.6895", "139.69171", "Japan", "JP", "Asia/Tokyo"},
            {"Sydney", "-33.86785", "151.20732", "Australia", "AU", "Australia/Sydney"},
    };

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Map<String, String> q = Stubs.query(ex);
        String path = Stubs.path(ex);
        if (host.startsWith("geocoding-api") && path.equals("/v1/search")) {
            String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
            int count = Integer.parseInt(q.getOrDefault("count", "10"));
            List<Object> results = new ArrayList<>();
            if (name.length() >= 2) {
                for (String[] p : PLACES) {
                    for (String alias : p[0].split("\\|")) {
                        if (alias.toLowerCase(Locale.ROOT).startsWith(name) && results.size() < count) {
                            results.add(Js.obj("id", (long) Math.abs(p[0].hashCode()), "name", alias,
                                    "latitude", Double.parseDouble(p[1]), "longitude", Double.parseDouble(p[2]),
                                    "country_code", p[4], "timezone", p[5], "country", p[3]));
                            break;
                        }
                    }
                }
            }
            Map<String, Object> out = Js.obj("generationtime_ms", 0.5);
            if (!results.isEmpty()) out.put("results", results);   // no match: no "results" at all, like Open-Meteo
            Stubs.json(ex, out);
        } else if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) {
            double lat, lon;
            try {
                lat = Double.parseDouble(q.getOrDefault("latitude", ""));
                lon = Double.parseDouble(q.getOrDefault("longitude", ""));
            } catch (NumberFormatException e) {
                Stubs.json(ex, 400, Js.obj("error", true, "reason", "Parameter 'latitude' and 'longitude' must be numbers"));
                return;
            }
            // The current values come from the coordinates and the clock alone, not from weather
            // data as Open-Meteo's do.
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            double solarHour = ((now.getHour() + now.getMinute() / 60.0 + lon / 15.0) % 24 + 24) % 24;
            boolean day = solarHour >= 6 && solarHour < 18;
            double temp = 28 - Math.abs(lat) * 0.45 + 6 * Math.sin((solarHour - 9) / 24 * 2 * Math.PI)
                    - (now.getMonthValue() <= 2 || now.getMonthValue() == 12 ? (lat > 0 ? 12 : -4) : 0);
            int[] codes = {0, 1, 2, 3, 45, 61, 63, 71, 80, 95};
            int code = codes[Math.abs((int) Math.round(lat * 7 + lon * 3) + now.getHour()) % codes.length];
            Map<String, Object> current = Js.obj("time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")),
                    "interval", 900L);
            Map<String, Object> units = Js.obj("time", "iso8601", "interval", "seconds");
            for (String v : q.getOrDefault("current", "").split(",")) {
                // Unknown variable names are skipped silently here, whereas Open-Meteo rejects
                // them with an error.
                switch (v) {
                    case "temperature_2m" -> { current.put(v, Math.round(temp * 10) / 10.0); units.put(v, "°C"); }
                    case "weather_code" -> { current.put(v, (long) code); units.put(v, "wmo code"); }
                    case "is_day" -> { current.put(v, day ? 1L : 0L); units.put(v, ""); }
                    default -> { }
                }
            }
            // The timezone parameter is ignored and elevation is fixed at 100, whereas Open-Meteo
            // applies the timezone asked for and reports the ground elevation.
            Stubs.json(ex, Js.obj("latitude", lat, "longitude", lon, "generationtime_ms", 0.1, "utc_offset_seconds", 0L,
                    "timezone", "GMT", "timezone_abbreviation", "GMT", "elevation", 100.0,
                    "current_units", units, "current", current));
        } else {
            Stubs.json(ex, 404, Js.obj("error", true, "reason", "Not Found"));
        }
    }
}
