package renvotor.core.look;

import java.io.IOException;
import java.time.LocalTime;
import java.util.function.Consumer;

import renvotor.core.Settings;

/**
 * The resolved picture of the sky for this launcher: the forecast and the
 * mood the interface is painted from. The forecast is shared by all
 * instances.
 */
public final class Look {
    /** The forecast stays fresh for a quarter of an hour. */
    public static final long FRESH_MS = 15 * 60_000L;

    private final Settings settings;

    /**
     * Static, so every Look sees one forecast. Volatile, because the worker thread writes these
     * fields while other threads read them.
     */
    private static volatile Weather.Now weather;

    private static volatile long fetchedAt;

    private static volatile String failure = "";

    public Look(Settings settings) {
        this.settings = settings;
    }

    public Weather.Now weather() {
        return weather;
    }

    public String failure() {
        return failure;
    }

    /**
     * A missing forecast, or one older than FRESH_MS (900000 ms), counts as stale.
     */
    public boolean stale(long now) {
        return weather == null || now - fetchedAt > FRESH_MS;
    }

    /** The mood for this moment, keyed by the wall clock. */
    public Mood mood() {
        return mood(LocalTime.now().getHour());
    }

    /**
     * The mood for this launcher: weather when it is both chosen and
     * present, day time otherwise, the bare accent when dynamic theming is
     * off.
     */
    public Mood mood(int hour) {
        if (!settings.dynamicTheme) {
            return Mood.plain(settings.accent);
        }
        // Weather mode without a fetched forecast falls back to the time of day.
        if ("weather".equals(settings.dynamicMode) && weather != null) {
            return Mood.byWeather(weather.sky(), weather.day());
        }
        return Mood.byTime(hour);
    }

    /** Weather is fetched only in weather mode with coordinates set. */
    public boolean needsWeather() {
        // A coordinate of exactly zero counts as not set.
        return settings.dynamicTheme && "weather".equals(settings.dynamicMode)
                && settings.weatherLat != 0 && settings.weatherLon != 0;
    }

    /**
     * Each call starts a new thread, and the callback runs on that thread. On failure the previous
     * forecast stays and only the failure text changes.
     */
    public void refreshAsync(Consumer<Weather.Now> onFresh) {
        if (!needsWeather()) {
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                Weather.Now now = Weather.at(settings.weatherLat, settings.weatherLon);
                weather = now;
                fetchedAt = System.currentTimeMillis();
                failure = "";
                if (onFresh != null) {
                    onFresh.accept(now);
                }
            } catch (IOException | RuntimeException e) {
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }, "weather");
        // A daemon thread, so a pending fetch does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }
}
