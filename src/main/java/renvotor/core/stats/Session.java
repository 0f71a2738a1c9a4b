/*
 * An immutable record of one game launch; crashed counts any nonzero exit code, negative ones
 * included, as a crash.
 */
package renvotor.core.stats;

import java.util.List;

public record Session(
    String ownerCode,
    String ownerName,
    String nick,
    String buildId,
    String buildName,
    String versionId,
    String loader,
    long start,
    long seconds,
    int exitCode,
    List<String> mods,
    Perf perf)
{
    public boolean crashed()
    {
        return exitCode != 0;
    }
}
