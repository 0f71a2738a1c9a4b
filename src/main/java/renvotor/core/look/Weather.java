package renvotor.core.look;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Weather for the dynamic theme, from Open-Meteo: a city name is turned
 * into coordinates, and the current sky is read at those coordinates.
 */
public final class Weather {
    private Weather() { }

    /** Where the forecast is taken for. */
    public record Place(String name, String country, double lat, double lon) {
        public String title() {
            // A blank country leaves the name alone, with no trailing comma.
            return country == null || country.isBlank() ? name : name + ", " + country;
        }
    }

    /** What sky to paint: the interface notices no more than this. */
    public enum Sky {
        CLEAR, CLOUDY, FOG, RAIN, HEAVY_RAIN, SNOW, STORM;

        public String title() {
            return switch (this) {
                case CLEAR -> Lang.t("ясно");
                case CLOUDY -> Lang.t("хмарно");
                case FOG -> Lang.t("туман");
                case RAIN -> Lang.t("дощ");
                case HEAVY_RAIN -> Lang.t("сильний дощ");
                case SNOW -> Lang.t("сніг");
                case STORM -> Lang.t("гроза");
            };
        }
    }

    public record Now(Sky sky, double temperature, boolean day) {
        public String title() {
            // The sign is decided before rounding. 12.6 gives "+13°".
            return sky.title() + ", " + (temperature > 0 ? "+" : "") + Math.round(temperature) + "°";
        }
    }

    /** First match, or null when nothing is found. */
    public static Place find(String query) throws IOException {
        if (query == null || query.isBlank()) {
            return null;
        }
        // Try the interface language first, then English.
        Place place = search(query, Lang.current());
        if (place != null) {
            return place;
        }
        // English is not asked twice when it is already the interface language.
        return "en".equals(Lang.current()) ? null : search(query, "en");
    }

    private static Place search(String query, String language) throws IOException {
        // count=1, so only the first match is ever read.
        Json results = Http.getJson("https://geocoding-api.open-meteo.com/v1/search?count=1"
                        + "&format=json&language=" + language
                        + "&name=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8))
                .get("results").get(0);
        if (!results.exists()) {
            return null;
        }
        // NaN marks a missing coordinate, so a real 0 still passes.
        double lat = results.get("latitude").asDouble(Double.NaN);
        double lon = results.get("longitude").asDouble(Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }
        return new Place(results.get("name").string(query.trim()),
                results.get("country").string(""), lat, lon);
    }

    /** The sky right now at the given point. */
    public static Now at(double lat, double lon) throws IOException {
        Json current = Http.getJson("https://api.open-meteo.com/v1/forecast?latitude=" + trim(lat)
                        + "&longitude=" + trim(lon) + "&current=temperature_2m,weather_code,is_day")
                .get("current");
        if (!current.exists()) {
            throw new IOException(Lang.t("Погоду не отримано"));
        }
        // A missing code reads as 0, which is clear. A missing is_day counts as day, and a missing
        // temperature as 0.
        return new Now(sky(current.get("weather_code").asInt(0)),
                current.get("temperature_2m").asDouble(0), current.get("is_day").asInt(1) == 1);
    }

    // Fixed point, not whatever this machine's locale calls a comma.
    private static String trim(double value) {
        // Locale.ROOT keeps a dot, as in 50.4501, and four decimals.
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * WMO weather codes collapsed to the skies the card can paint: a
     * drizzle and a shower are both "rain".
     */
    public static Sky sky(int code) {
        // Checks run from high codes down, so an upward-open range needs only its lower bound. 82
        // must come before >= 80, and 65/67 before 51–67.
        if (code >= 95) {
            return Sky.STORM;
        }
        if (code >= 85) {
            return Sky.SNOW;
        }
        if (code == 82) {
            return Sky.HEAVY_RAIN;
        }
        if (code >= 80) {
            return Sky.RAIN;
        }
        if (code >= 71 && code <= 77) {
            return Sky.SNOW;
        }
        // Heavy rain and heavy freezing rain.
        if (code == 65 || code == 67) {
            return Sky.HEAVY_RAIN;
        }
        if (code >= 51 && code <= 67) {
            return Sky.RAIN;
        }
        if (code == 45 || code == 48) {
            return Sky.FOG;
        }
        if (code >= 1 && code <= 3) {
            return Sky.CLOUDY;
        }
        // Anything unmatched is clear: 0, 4–44, 46–47, 49–50, 68–70, and negative codes.
        return Sky.CLEAR;
    }
}
