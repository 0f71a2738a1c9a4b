/*
 * Keeps an oldest-first, in-memory log of sessions capped at LIMIT and persisted as compact JSON
 * in sessions.json. append and reassign rewrite the whole file after a change. The owner queries
 * treat a null owner code as the empty string. save stores each mod name once in a shared "mods"
 * table that sessions refer to by index, and load maps those indexes back. Nothing here is
 * synchronized.
 */
package renvotor.core.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class Sessions
{
    /**
     * When exceeded, the oldest sessions are dropped first.
     */
    private static final int LIMIT = 5000;

    private final List<Session> list = new ArrayList<>();

    /**
     * Returns the backing list itself; any change a caller makes is what the next save writes.
     */
    public List<Session> all()
    {
        return list;
    }

    public List<Session> forOwner(String ownerCode)
    {
        String code = ownerCode == null ? "" : ownerCode;
        List<Session> out = new ArrayList<>();
        for (Session s : list)
        {
            String sc = s.ownerCode() == null ? "" : s.ownerCode();
            if (code.equals(sc))
            {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Each owner code maps to the name from its latest session in list order, because a later put
     * overwrites an earlier one.
     */
    public Map<String, String> ownersSeen()
    {
        Map<String, String> out = new LinkedHashMap<>();
        for (Session s : list)
        {
            out.put(s.ownerCode() == null ? "" : s.ownerCode(), s.ownerName());
        }
        return out;
    }

    public Set<String> nicksOf(String ownerCode)
    {
        Set<String> nicks = new LinkedHashSet<>();
        for (Session s : forOwner(ownerCode))
        {
            if (s.nick() != null && !s.nick().isBlank())
            {
                nicks.add(s.nick());
            }
        }
        return nicks;
    }

    /**
     * Sessions already under toCode are skipped; the others are replaced by copies that differ
     * only in owner code. If fromCodes contains "", sessions with a null owner match too.
     */
    public void reassign(Collection<String> fromCodes, String toCode)
    {
        boolean changed = false;
        for (int i = 0; i < list.size(); i++)
        {
            Session s = list.get(i);
            String code = s.ownerCode() == null ? "" : s.ownerCode();
            if (!code.equals(toCode) && fromCodes.contains(code))
            {
                list.set(i, new Session(toCode, s.ownerName(), s.nick(), s.buildId(), s.buildName(),
                    s.versionId(), s.loader(), s.start(), s.seconds(), s.exitCode(), s.mods(), s.perf()));
                changed = true;
            }
        }
        if (changed)
        {
            save();
        }
    }

    public void append(Session session)
    {
        // Sessions of zero or negative length are ignored and trigger no save.
        if (session == null || session.seconds() <= 0)
        {
            return;
        }
        list.add(session);
        // At 5001 sessions, one removal brings the list back to 5000.
        while (list.size() > LIMIT)
        {
            list.remove(0);
        }
        save();
    }

    private static Path file()
    {
        return Dirs.stats().resolve("sessions.json");
    }

    public static Sessions load()
    {
        Sessions s = new Sessions();
        Path f = file();
        if (!Files.isRegularFile(f))
        {
            return s;
        }
        try
        {
            Json json = Json.parse(Dirs.readString(f));
            // The mod table is read first because each session's "m" array holds indexes into it.
            List<String> mods = json.get("mods").strings();
            for (Json item : json.get("sessions"))
            {
                List<String> m = new ArrayList<>();
                for (Json mi : item.get("m"))
                {
                    // Non-numeric entries become -1, and out-of-range indexes are skipped, so the
                    // session loads with fewer mods.
                    int idx = mi.asInt(-1);
                    if (idx >= 0 && idx < mods.size())
                    {
                        m.add(mods.get(idx));
                    }
                }
                // Fields use short keys, each read with "" or 0 passed as the fallback.
                s.list.add(new Session(
                    item.get("o").string(""),
                    item.get("on").string(""),
                    item.get("n").string(""),
                    item.get("p").string(""),
                    item.get("pn").string(""),
                    item.get("v").string(""),
                    item.get("l").string(""),
                    item.get("t").asLong(0),
                    item.get("s").asLong(0),
                    item.get("x").asInt(0),
                    m,
                    Perf.fromJson(item.get("pf"))));
            }
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println(Lang.t("Не вдалося прочитати журнал сесій: ") + e.getMessage());
            // The unreadable file is kept aside so the next save does not erase its history.
            Dirs.keepCopy(f);
        }
        return s;
    }

    /**
     * modIndex numbers mods in first-seen order. Example: sessions with mods [A,B] and [B,C] give
     * the table [A,B,C] and index arrays [0,1] and [1,2].
     */
    public void save()
    {
        Map<String, Integer> modIndex = new LinkedHashMap<>();
        Json arr = Json.array();
        for (Session s : list)
        {
            Json m = Json.array();
            for (String mod : s.mods())
            {
                Integer i = modIndex.get(mod);
                if (i == null)
                {
                    i = modIndex.size();
                    modIndex.put(mod, i);
                }
                m.add(i);
            }
            Json item = Json.object();
            // "pf" is written only when perf is present; load hands whatever item.get("pf")
            // returns to Perf.fromJson.
            if (s.perf() != null)
            {
                item.put("pf", s.perf().toJson());
            }
            arr.add(item
                .put("o", s.ownerCode())
                .put("on", s.ownerName())
                .put("n", s.nick())
                .put("p", s.buildId())
                .put("pn", s.buildName())
                .put("v", s.versionId())
                .put("l", s.loader())
                .put("t", s.start())
                .put("s", s.seconds())
                .put("x", s.exitCode())
                .put("m", m));
        }
        Json mods = Json.array();
        for (String mod : modIndex.keySet())
        {
            mods.add(mod);
        }
        // A failed write is only printed; the list stays in memory, and the next successful save
        // writes everything.
        try
        {
            Dirs.ensure(Dirs.stats());
            Dirs.writeString(file(), Json.object().put("mods", mods).put("sessions", arr).pretty());
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println(Lang.t("Не вдалося зберегти журнал сесій: ") + e.getMessage());
        }
    }
}
