// Stand-in for the Forge/NeoForge boot class (cpw.mods.bootstraplauncher.BootstrapLauncher in the
// real loaders).
package stubs.loaders;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Forge/NeoForge boot class (cpw.mods.bootstraplauncher.BootstrapLauncher in the
 * real loaders): the main class of the stand-in Forge/NeoForge version JSON and of the server's
 * unix_args.txt, packed into the stand-in loader library jar that ForgeMaven serves. It reads
 * --launchTarget, drops the --launchTarget/--fml.* pairs and hands the rest to the stand-in game
 * (stubs.game.Client) or server (stubs.game.Server), which the vanilla jar on the classpath carries.
 * JDK only and self-contained: it runs in the game's process.
 */
public final class ForgeBoot {

    private ForgeBoot() {}

    public static void main(String[] argv) throws Throwable {
        String target = "forgeclient";
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if (a.equals("--launchTarget") && i + 1 < argv.length) {
                target = argv[++i];
            } else if (a.startsWith("--fml.") && i + 1 < argv.length) {
                i++;
            } else {
                rest.add(a);
            }
        }
        String main = target.contains("server") ? "stubs.game.Server" : "stubs.game.Client";
        Method m = Class.forName(main).getMethod("main", String[].class);
        try {
            m.invoke(null, (Object) rest.toArray(new String[0]));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
