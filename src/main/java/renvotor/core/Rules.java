/*
 * Decides whether a list of rules admits an item on the current machine. allows walks the rules,
 * matches checks each rule's os and features conditions, and the helpers compare architecture
 * names and version patterns against OS values.
 */
package renvotor.core;

import java.util.Set;

import renvotor.util.Json;
import renvotor.util.OS;

/** Rules engine: OS, arch and feature flags. */
public final class Rules {
    private Rules() {}

    /**
     * Whether those rules let the library or argument through.
     * features is the set of enabled feature flags, may be null.
     */
    public static boolean allows(Json rules, Set<String> features) {
        // No rules, or a value that is not an array, admits everything. Otherwise the default is
        // refusal and the last matching rule decides: for example, [allow, disallow for os osx]
        // refuses on osx and allows elsewhere.
        if (!rules.isArray() || rules.size() == 0) return true;
        boolean allowed = false;
        for (Json rule : rules) {
            if (!matches(rule, features)) continue;
            allowed = !"disallow".equals(rule.get("action").string("allow"));
        }
        return allowed;
    }

    private static boolean matches(Json rule, Set<String> features) {
        Json os = rule.get("os");
        if (os.exists()) {
            String name = os.get("name").string(null);
            if (name != null && !name.equals(OS.NAME)) return false;
            String arch = os.get("arch").string(null);
            if (arch != null && !archMatches(arch)) return false;
            String version = os.get("version").string(null);
            if (version != null && !regexMatches(version, OS.VERSION)) return false;
        }
        Json needs = rule.get("features");
        if (needs.exists()) {
            for (String f : needs.keys()) {
                boolean want = needs.get(f).asBool(false);
                // A null set counts as no features enabled, so a rule that wants a feature to be
                // false still matches.
                boolean have = features != null && features.contains(f);
                if (want != have) return false;
            }
        }
        return true;
    }

    private static boolean archMatches(String want) {
        return switch (want) {
            // "x86" also matches any 32-bit OS, whatever ARCH reports.
            case "x86" -> !OS.BIT64 || OS.ARCH.equals("x86");
            case "x86_64", "x64" -> OS.ARCH.equals("x86_64");
            case "arm64", "aarch64" -> OS.ARCH.equals("arm64");
            case "arm32", "arm" -> OS.ARCH.equals("arm32");
            default -> want.equals(OS.ARCH);
        };
    }

    private static boolean regexMatches(String pattern, String value) {
        try {
            // find() accepts a match anywhere in the version string, and an invalid pattern makes
            // the rule not match.
            return java.util.regex.Pattern.compile(pattern).matcher(value).find();
        } catch (java.util.regex.PatternSyntaxException e) {
            return false;
        }
    }
}
