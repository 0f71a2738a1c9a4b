/*
 * Collects per-server counters from server lifecycle events and console output, and persists them
 * as JSON in servers.json under the stats directory. A caller reports a launch with started,
 * passes each console line to line, and reports shutdown with stopped. A join line stores a
 * millisecond timestamp in the per-server online map. A leave line or a stop turns that timestamp
 * into whole seconds added to the player's total, while the started and stopped pair measures
 * uptime through startedAt. The public instance methods of ServerStats are synchronized on the
 * instance, and every save rewrites the whole file. load restores only the persisted counters, not
 * online players or start times.
 */
package renvotor.core.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.Dirs;
import renvotor.core.server.ServerLog;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class ServerStats
{
    /**
     * Mutable counters for one server; players maps each nick to its accumulated online seconds,
     * in the order the nicks were first credited or loaded.
     */
    public static final class Entry
    {
        public int starts;
        public long uptimeSeconds;
        public int peakOnline;
        public long lastStart;
        public final Map<String, Long> players = new LinkedHashMap<>();

        /**
         * Returns a new list sorted by seconds, highest first, and leaves the map unchanged;
         * List.sort is stable, so equal totals keep map order. Example: {a=30, b=90} gives b, a.
         */
        public List<Map.Entry<String, Long>> topPlayers()
        {
            List<Map.Entry<String, Long>> list = new ArrayList<>(players.entrySet());
            list.sort(Map.Entry.<String, Long>comparingByValue().reversed());
            return list;
        }
    }

    /**
     * Both patterns must match the whole text, so a name of 1 to 16 letters, digits, underscores
     * or dots with any extra prefix or suffix is not counted.
     */
    private static final Pattern JOINED = Pattern.compile("^([A-Za-z0-9_.]{1,16}) joined the game$");
    private static final Pattern LEFT = Pattern.compile("^([A-Za-z0-9_.]{1,16}) left the game$");

    /**
     * map holds the persisted counters; online holds, per server, nick to join time in ms;
     * startedAt holds start times of running servers; the last two are never saved.
     */
    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> online = new LinkedHashMap<>();
    private final Map<String, Long> startedAt = new LinkedHashMap<>();

    /**
     * Creates an empty entry on first use, so any event for an unknown id adds that server to the
     * next save.
     */
    public synchronized Entry of(String serverId)
    {
        return map.computeIfAbsent(serverId, k -> new Entry());
    }

    public synchronized long totalUptime()
    {
        long s = 0;
        for (Entry e : map.values())
        {
            s += e.uptimeSeconds;
        }
        return s;
    }

    public synchronized int totalStarts()
    {
        int s = 0;
        for (Entry e : map.values())
        {
            s += e.starts;
        }
        return s;
    }

    /**
     * Inverts online into nick to server id; if one nick is online on two servers, the server
     * later in online's order wins.
     */
    public synchronized java.util.Map<String, String> onlineNow()
    {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        for (var entry : online.entrySet())
        {
            for (String nick : entry.getValue().keySet())
            {
                out.put(nick, entry.getKey());
            }
        }
        return out;
    }

    /**
     * Sums one nick's seconds over all servers by exact, case-sensitive key; a null or blank nick
     * gives 0.
     */
    public synchronized long timeOf(String nick)
    {
        if (nick == null || nick.isBlank())
        {
            return 0;
        }
        long total = 0;
        for (Entry e : map.values())
        {
            Long t = e.players.get(nick);
            if (t != null)
            {
                total += t;
            }
        }
        return total;
    }

    /**
     * Replacing the online map drops nicks still marked online from the previous run without
     * crediting them.
     */
    public synchronized void started(String serverId)
    {
        Entry e = of(serverId);
        e.starts++;
        e.lastStart = System.currentTimeMillis();
        startedAt.put(serverId, e.lastStart);
        online.put(serverId, new LinkedHashMap<>());
        save();
    }

    public synchronized void line(String serverId, String message)
    {
        // Patterns are applied to what ServerLog.tail returns, not to the raw message.
        String text = ServerLog.tail(message);
        Matcher joined = JOINED.matcher(text);
        if (joined.matches())
        {
            Map<String, Long> onlineMap = online.computeIfAbsent(serverId, k -> new LinkedHashMap<>());
            // A second join without a leave overwrites the join time, so the earlier span is never
            // credited.
            onlineMap.put(joined.group(1), System.currentTimeMillis());
            Entry e = of(serverId);
            // Only a new peak is saved here; example: peak 3, a fourth nick joins, size 4 > 3, so
            // peak becomes 4 and the file is written.
            if (onlineMap.size() > e.peakOnline)
            {
                e.peakOnline = onlineMap.size();
                save();
            }
            return;
        }
        Matcher left = LEFT.matcher(text);
        if (left.matches())
        {
            // Credit is a no-op when the server has no online map or the nick was never recorded,
            // but the file is still saved.
            credit(serverId, left.group(1), System.currentTimeMillis());
            save();
        }
    }

    public synchronized void stopped(String serverId)
    {
        Entry e = of(serverId);
        long now = System.currentTimeMillis();
        Long st = startedAt.remove(serverId);
        if (st != null)
        {
            // Integer division truncates: a run of 90,999 ms adds 90 s; Math.max keeps a clock set
            // backwards from lowering uptime.
            e.uptimeSeconds += Math.max(0, (now - st) / 1000);
        }
        // Once the map is removed, leave lines are ignored until a join or started creates it
        // again.
        Map<String, Long> onlineMap = online.remove(serverId);
        if (onlineMap != null)
        {
            // Iterates over a copy because creditFrom removes each nick from onlineMap. Removing while
            // iterating the live key set would throw ConcurrentModificationException.
            for (String nick : new ArrayList<>(onlineMap.keySet()))
            {
                creditFrom(e, onlineMap, nick, now);
            }
        }
        save();
    }

    private void credit(String serverId, String nick, long now)
    {
        Map<String, Long> onlineMap = online.get(serverId);
        if (onlineMap == null)
        {
            return;
        }
        Entry e = of(serverId);
        creditFrom(e, onlineMap, nick, now);
    }

    /**
     * Removes the nick so the same span is never credited twice. Example: joined at 1,000 ms and
     * left at 62,500 ms gives 61 s, merged into the existing total.
     */
    private void creditFrom(Entry e, Map<String, Long> onlineMap, String nick, long now)
    {
        Long from = onlineMap.remove(nick);
        if (from == null)
        {
            return;
        }
        long s = Math.max(0, (now - from) / 1000);
        e.players.merge(nick, s, Long::sum);
    }

    private static Path file()
    {
        return Dirs.stats().resolve("servers.json");
    }

    /**
     * Static and unsynchronized, so it runs before the instance is shared. On a parse error,
     * entries read so far are kept, the error is printed, and the file is kept aside.
     */
    public static ServerStats load()
    {
        ServerStats ss = new ServerStats();
        Path f = file();
        if (!Files.isRegularFile(f))
        {
            return ss;
        }
        try
        {
            Json json = Json.parse(Dirs.readString(f));
            // Each field is read with 0 as the fallback passed to asInt or asLong.
            for (String sid : json.get("servers").keys())
            {
                Json s = json.get("servers").get(sid);
                Entry e = ss.of(sid);
                e.starts = s.get("starts").asInt(0);
                e.uptimeSeconds = s.get("uptime").asLong(0);
                e.peakOnline = s.get("peak").asInt(0);
                e.lastStart = s.get("lastStart").asLong(0);
                Json players = s.get("players");
                for (String nick : players.keys())
                {
                    e.players.put(nick, players.get(nick).asLong(0));
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println(Lang.t("Не вдалося прочитати статистику серверів: ") + e.getMessage());
            Dirs.keepCopy(f);
        }
        return ss;
    }

    /**
     * Players are written sorted by nick, so the file order is stable; a failed write is only
     * printed, and the in-memory counters stay intact.
     */
    public synchronized void save()
    {
        Json servers = Json.object();
        for (var entry : map.entrySet())
        {
            Entry e = entry.getValue();
            Json players = Json.object();
            java.util.List<Map.Entry<String, Long>> list = new java.util.ArrayList<>(e.players.entrySet());
            list.sort(java.util.Comparator.comparing(Map.Entry::getKey));
            for (var pe : list)
            {
                players.put(pe.getKey(), pe.getValue());
            }
            servers.put(entry.getKey(), Json.object()
                .put("starts", e.starts)
                .put("uptime", e.uptimeSeconds)
                .put("peak", e.peakOnline)
                .put("lastStart", e.lastStart)
                .put("players", players));
        }
        try
        {
            Dirs.ensure(Dirs.stats());
            Dirs.writeString(file(), Json.object().put("servers", servers).pretty());
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println(Lang.t("Не вдалося зберегти статистику серверів: ") + e.getMessage());
        }
    }
}
