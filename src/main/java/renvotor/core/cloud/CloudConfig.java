package renvotor.core.cloud;

/**
 * Where the launcher reaches the personal cabinet.
 *
 * The built-in address is checked first, then the {@code renvotor.cloud}
 * system property, then the {@code TCL_CLOUD_URL} environment variable.
 */
public final class CloudConfig {

    /** The cabinet address built into this build; empty when none is built in. */
    private static final String URL = "";

    private CloudConfig() {
    }

    /** The configured cabinet address without a trailing slash, or empty if unset. */
    public static String url() {
        // A built-in address wins, and the property and the environment variable are read only
        // when it is empty.
        String built = URL.trim();
        if (built.isEmpty()) {
            String dev = System.getProperty("renvotor.cloud", "").trim();
            if (dev.isEmpty()) {
                String env = System.getenv("TCL_CLOUD_URL");
                dev = env == null ? "" : env.trim();
            }
            built = dev;
        }
        while (built.endsWith("/")) built = built.substring(0, built.length() - 1);
        return built;
    }

    /** True when this build knows where the cabinet is. */
    public static boolean configured() {
        // The address is looked up again on each call, so a property set at runtime takes effect.
        return !url().isEmpty();
    }
}
