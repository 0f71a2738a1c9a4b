/*
 * Finds or installs a bundled Java runtime under Dirs.runtimes(). componentFor maps a required
 * Java major version to a component name, and installed looks for a java binary in that
 * component's folder for the current OS. ensure returns that binary or, when it is missing, reads
 * the runtime index, fetches the component's file manifest, makes directories and links, queues
 * plain files into one Downloader, and then sets execute bits. probeMajor separately asks an
 * existing java binary which major version it is.
 */
package renvotor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.OS;

/**
 * Завантажує рантайми Java від Mojang, коли їх ще немає локально.
 */
public final class JavaRuntimes {
    /**
     * Index of runtime components grouped by OS key, then by component name; ensure reads the
     * first entry's manifest URL from it.
     */
    private static final String ALL_JSON =
            "https://piston-meta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    private JavaRuntimes() {}

    /** Компонент рантайму Mojang для потрібної мажорної версії Java. */
    public static String componentFor(int javaMajor) {
        // Thresholds are checked from highest down, so 18 falls through to the gamma component and
        // 8 reaches the legacy runtime.
        if (javaMajor >= 21) return "java-runtime-delta";
        if (javaMajor >= 17) return "java-runtime-gamma";
        if (javaMajor >= 16) return "java-runtime-alpha";
        return "jre-legacy";
    }

    /** Уже встановлений рантайм, або null. */
    public static Path installed(String component) {
        // This is the same folder that ensure installs into, so a finished install is found here
        // next time and no network request is made.
        return executableIn(Dirs.runtimes().resolve(component).resolve(OS.javaRuntimeOs()));
    }

    private static Path executableIn(Path home) {
        // Two layouts are checked: java directly under bin, and the same bin nested inside a
        // jre.bundle/Contents/Home tree; the first existing regular file wins.
        Path[] candidates = {
                home.resolve("bin").resolve(OS.javaExecutableName()),
                home.resolve("jre.bundle").resolve("Contents").resolve("Home").resolve("bin").resolve(OS.javaExecutableName()),
        };
        for (Path c : candidates) if (Files.isRegularFile(c)) return c;
        return null;
    }

    /** Повертає виконуваний файл java, за потреби завантаживши рантайм. */
    public static Path ensure(String component, Progress progress, int expectedJavaMajor) throws IOException {
        Path ready = installed(component);
        if (ready != null) return ready;

        progress.status(renvotor.util.Lang.t("Готуємо Java (") + component + ")");
        Json all = Http.getJson(ALL_JSON).get(OS.javaRuntimeOs());
        Json list = all.get(component);
        // An absent or empty list for this component means there is no build for this OS, so the
        // message asks the user to set a Java path by hand instead.
        if (list.size() == 0) {
            throw new IOException(renvotor.util.Lang.t("Mojang не має рантайму «") + component + renvotor.util.Lang.t("» для ") + OS.javaRuntimeOs()
                    + renvotor.util.Lang.t(". Вкажіть шлях до Java вручну в налаштуваннях."));
        }
        String manifestUrl = list.get(0).get("manifest").get("url").string(null);
        if (manifestUrl == null) throw new IOException(renvotor.util.Lang.t("Порожній маніфест рантайму ") + component);

        Json manifest = Http.getJson(manifestUrl);
        Path home = Dirs.runtimes().resolve(component).resolve(OS.javaRuntimeOs());
        Files.createDirectories(home);

        Downloader downloads = new Downloader();
        Json files = manifest.get("files");
        for (String rel : files.keys()) {
            progress.checkCancelled();
            Json entry = files.get(rel);
            // normalize() collapses ".." segments before the check, so "bin/../../x" ends up
            // outside home and startsWith drops it.
            Path target = home.resolve(rel).normalize();
            // Поза папку рантайму не пускаємо нікого, хто приніс би ../ в імені.
            if (!target.startsWith(home)) continue;
            // Entries without a type count as plain files. Directories and links are made right
            // away, while files are only queued and fetched together later.
            switch (entry.get("type").string("file")) {
                case "directory": Files.createDirectories(target); break;
                case "link": {
                    String to = entry.get("target").string(null);
                    if (to != null) {
                        Files.createDirectories(target.getParent());
                        try {
                            // The old entry is removed first because creating a link over an
                            // existing path fails, which would happen when a partial install is
                            // retried.
                            Files.deleteIfExists(target);
                            Files.createSymbolicLink(target, Path.of(to));
                        } catch (IOException | UnsupportedOperationException ignored) {
                            // Якщо симлінк створити не вдалося, просто пропускаємо його.
                        }
                    }
                    break;
                }
                default: {
                    Json raw = entry.get("downloads").get("raw");
                    downloads.add(raw.get("url").string(null), target,
                            raw.get("sha1").string(null), raw.get("size").asLong(0));
                }
            }
        }
        // The downloads run here, before the permission pass, because execute bits can only be set
        // on files that now exist.
        downloads.run(progress, "Java " + component, expectedJavaMajor);

        if (!OS.WINDOWS) {
            // Ставимо біт виконання файлам, які маніфест позначає як executable.
            for (String rel : files.keys()) {
                Json entry = files.get(rel);
                if (!entry.get("executable").asBool(false)) continue;
                Path f = home.resolve(rel);
                try {
                    // NOFOLLOW_LINKS makes the existence test look at the entry itself, so a link
                    // whose target is missing still counts.
                    if (Files.exists(f, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        java.util.Set<java.nio.file.attribute.PosixFilePermission> perms =
                                Files.getPosixFilePermissions(f);
                        perms.add(java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE);
                        perms.add(java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE);
                        perms.add(java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE);
                        Files.setPosixFilePermissions(f, perms);
                    }
                } catch (IOException | UnsupportedOperationException ignored) {}
            }
        }

        // If the manifest delivered a java binary in neither layout, the method throws an error
        // rather than returning null.
        Path exe = executableIn(home);
        if (exe == null) {
            throw new IOException(renvotor.util.Lang.t("Java встановилась, але виконуваного файлу не знайдено у ") + home);
        }
        return exe;
    }

    /** Major Java version reported by the given executable, or 0; "1.8" counts as 8. */
    public static int probeMajor(Path java) {
        try {
            // -XshowSettings:properties prints system properties, including java.version, next to
            // the version banner; stderr is merged so a single stream holds both.
            Process p = new ProcessBuilder(java.toString(), "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true).start();
            // The output is read fully before waitFor, so the child never blocks on a full pipe.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            java.util.regex.Matcher m = Pattern
                    .compile("java\\.version\\s*=\\s*([0-9]+)(?:\\.([0-9]+))?").matcher(output);
            if (!m.find()) return 0;
            int major = Integer.parseInt(m.group(1));
            // Example: "java.version = 1.8.0_292" gives groups 1 and 8, so 8 is returned;
            // "java.version = 17.0.2" gives 17.
            return major == 1 && m.group(2) != null ? Integer.parseInt(m.group(2)) : major;
        } catch (IOException | RuntimeException e) {
            // A binary that cannot be started, or output whose number fails to parse, yields 0.
            return 0;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
