package renvotor.core.mods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Результат перевірки папки модів на відповідність каталогу Modrinth:
 * які файли впізнані за хешем і для яких доступні оновлення.
 */
public record ModScan(Map<String, Modrinth.Version> current,
                      Map<String, Modrinth.Version> newer,
                      Set<String> projects,
                      String error) {

    /**
     * Channel value that marks a stable build.
     */
    private static final String RELEASE = "release";

    public static ModScan empty() {
        return new ModScan(Map.of(), Map.of(), Set.of(), "");
    }

    /** Чи вдалося опитати каталог. */
    public boolean online() {
        // An empty error means the catalog answered. The result of empty() also counts as online.
        return error.isEmpty();
    }

    public int updates() {
        return newer.size();
    }

    public Modrinth.Version knownFor(ModFile file) {
        // Both maps are keyed by lowercase sha1, so the file's hash is lowercased before the
        // lookup.
        return current.get(file.sha1().toLowerCase(Locale.ROOT));
    }

    public Modrinth.Version updateFor(ModFile file) {
        return newer.get(file.sha1().toLowerCase(Locale.ROOT));
    }

    /**
     * Перевіряє файли за каталогом. Помилку не кидаємо, а повертаємо в
     * об'єкті разом із тим, що встигли зібрати.
     */
    public static ModScan of(List<ModFile> files, String gameVersion, List<String> loaders) {
        // With nothing to ask about, no catalog request is made.
        if (files.isEmpty()) {
            return empty();
        }
        List<String> hashes = new ArrayList<>(files.size());
        // Хеші файлів, що справді лежать у папці.
        Map<String, ModFile> mine = new LinkedHashMap<>();
        for (ModFile file : files) {
            String h = file.sha1().toLowerCase(Locale.ROOT);
            // Files with no hash are left out of the query.
            if (!h.isBlank()) {
                hashes.add(h);
                // Files sharing a hash collapse to the last one.
                mine.put(h, file);
            }
        }
        if (hashes.isEmpty()) {
            return empty();
        }
        Map<String, Modrinth.Version> current = new LinkedHashMap<>();
        Map<String, Modrinth.Version> newer = new LinkedHashMap<>();
        Set<String> projects = new LinkedHashSet<>();
        try {
            for (Map.Entry<String, Modrinth.Version> e : Modrinth.known(hashes).entrySet()) {
                // Беремо лише хеші, що є серед наших файлів.
                if (!mine.containsKey(e.getKey())) {
                    continue;
                }
                current.put(e.getKey(), e.getValue());
                projects.add(e.getValue().projectId());
            }
            for (Map.Entry<String, Modrinth.Version> e : Modrinth.updates(hashes, gameVersion, loaders).entrySet()) {
                if (!mine.containsKey(e.getKey())) {
                    continue;
                }
                Modrinth.Version installed = current.get(e.getKey());
                // An update that points at the version already installed is no update.
                if (installed != null && installed.id().equals(e.getValue().id()))
                    continue;
                if (e.getKey().equalsIgnoreCase(e.getValue().file().sha1())) {
                    // Оновлення вказує на той самий файл.
                    continue;
                }
                // A non-release candidate may be swapped for a release or dropped. A null result
                // means no update is offered.
                Modrinth.Version target = stable(e.getValue(), installed, gameVersion, loaders);
                if (target != null) {
                    newer.put(e.getKey(), target);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Whatever was collected before the failure is returned along with the error. A null
            // message falls back to toString().
            return new ModScan(current, newer, projects, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return new ModScan(current, newer, projects, "");
    }

    /**
     * Якщо кандидат не реліз, шукає реліз серед версій проєкту; бету
     * лишає, коли релізів немає зовсім.
     */
    private static Modrinth.Version stable(Modrinth.Version candidate, Modrinth.Version installed,
                                           String gameVersion, List<String> loaders) {
        if (RELEASE.equals(candidate.channel())) {
            return candidate;
        }
        List<Modrinth.Version> listed;
        try {
            listed = Modrinth.versions(candidate.projectId(), gameVersion, loaders);
        } catch (IOException | RuntimeException e) {
            // Список версій недоступний — оновлення не пропонуємо.
            return null;
        }
        // A beta is offered only when the project has no release at all for this game version and
        // loaders.
        boolean any = false;
        for (Modrinth.Version v : listed) {
            if (RELEASE.equals(v.channel())) {
                any = true;
                break;
            }
        }
        if (!any) {
            // Реліз так і не вийшов — показуємо бета-білд.
            return candidate;
        }
        // With no known installed version, "" matches no id, so the first release in the list
        // wins.
        String have = installed == null ? "" : installed.id();
        // The list is read from the front. The first release found before the installed version is
        // the offer; reaching the installed version first means there is nothing newer.
        for (Modrinth.Version v : listed) {
            if (v.id().equals(have)) {
                // Встановлена версія новіша за будь-який реліз у списку.
                return null;
            }
            if (RELEASE.equals(v.channel())) {
                return v;
            }
        }
        return null;
    }
}
