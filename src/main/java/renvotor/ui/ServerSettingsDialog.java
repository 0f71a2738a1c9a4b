/*
 * Builds and runs the settings window for one server: it reads server.properties, lays out twelve
 * pages in a card stack switched by a rail of buttons, and on save writes the game options back to
 * that file and everything else into the ServerInstance entry before calling servers.save(). Every
 * widget is built up front from the loaded properties and the entry's fields, and their values are
 * read only when the save action runs. Numeric text is clamped into ranges at that point and falls
 * back to the previous value when it doesn't parse. A ServerProcess, when one is passed and alive,
 * feeds the console page and lets the players and access pages send commands; otherwise those
 * pages show notes and buttons set with setOn(false). Lookups and downloads (core build, address
 * check, DDNS update, tunnel setup) run on daemon threads that hand label and button changes back
 * through Ui.later.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import renvotor.core.Progress;
import renvotor.core.loaders.Cores;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.server.AddressCheck;
import renvotor.core.server.DynamicDns;
import renvotor.core.server.PlayerData;
import renvotor.core.server.ProcessLimits;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.Servers;
import renvotor.core.server.Tunnel;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Server settings -- one fullscreen window with a rail of pages on the left; each part of the
 * settings is a page of its own. Game options live in {@code server.properties}, the rest in the
 * server's own entry.
 */
public final class ServerSettingsDialog {

    /**
     * Each value sits at the same position as its label in the matching segment: the segment's
     * starting index is found with indexOf, and the save action turns the selected index back into
     * the string with get.
     */
    private static final List<String> GAMEMODES = List.of("survival", "creative", "adventure", "spectator");
    /**
     * When the key is absent the lookup starts from "easy", index 1, while a value not in this
     * list falls to index 0, "peaceful".
     */
    private static final List<String> DIFFICULTIES = List.of("peaceful", "easy", "normal", "hard");

    /**
     * Only static entry points; no instances are made.
     */
    private ServerSettingsDialog() {
    }

    /** Open the settings; true means something was saved. */
    public static boolean show(Window owner, ServerInstance server, Servers servers,
                               Consumer<String> log) {
        // Passing no process means the console page shows its stopped note, the players and access
        // command buttons start with setOn(false), and the files panel is told the server is not
        // running.
        return show(owner, server, servers, null, log);
    }

    /** Open the settings for the running {@code process}, if any -- the console panel needs it. */
    public static boolean show(Window owner, ServerInstance server, Servers servers,
                               ServerProcess process, Consumer<String> log) {
        ServerProperties properties;
        try {
            // The file is read once, before anything is built; every game-option widget and the
            // save action work on this one object.
            properties = ServerProperties.read(server.path());
        } catch (IOException e) {
            // On a read failure no window is shown and false is returned; the message falls back
            // to toString() when the exception carries none.
            Dialogs.info(owner, Lang.t("Не вдалося прочитати server.properties"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
            return false;
        }

        // One-element arrays let the lambdas below change values they capture, since captured
        // locals must be effectively final. This flag turns true only after both properties.save()
        // and servers.save() have returned inside the save action.
        boolean[] saved = {false};

        // SERVER -- the machine's resources: memory, cores, priority and the everyday switches.
        JPanel machine = section();
        JLabel ramLabel = new JLabel();
        ramLabel.setFont(Theme.BODY_B);
        ramLabel.setForeground(Theme.ACCENT);
        // ramMb[0] starts at the stored amount and changes only when the slider reports a value,
        // so an untouched slider saves the original amount even when it is above ramMax.
        int[] ramMb = {server.ramMb};
        // Gigabytes with one decimal, formatted with Locale.ROOT so the separator is always a dot:
        // 3072 MB shows as 3.0, 1536 MB as 1.5.
        ramLabel.setText(String.format(java.util.Locale.ROOT, "%.1f " + Lang.t("ГБ"), ramMb[0] / 1024.0));
        // The top of the range is total memory minus 1024 MB, rounded down to a multiple of 512 by
        // the integer divide-then-multiply, but never below 2048. With 16384 MB total it is 15360;
        // with 2500 MB it is (1476/512)*512 = 1024, raised to 2048. A total that isn't positive
        // gives 8192.
        int ramMax = OS.totalRamMb() > 0 ? Math.max(2048, (OS.totalRamMb() - 1024) / 512 * 512) : 8192;
        // The starting value handed to the slider is capped at ramMax, so a stored amount larger
        // than this machine allows is not passed as is.
        Ui.Slider ram = new Ui.Slider(1024, ramMax, 512, Math.min(ramMb[0], ramMax));
        ram.setPreferredSize(new Dimension(320, 30));
        ram.setMaximumSize(new Dimension(320, 30));
        ram.onChange(v -> {
            ramMb[0] = v;
            ramLabel.setText(String.format(java.util.Locale.ROOT, "%.1f " + Lang.t("ГБ"), v / 1024.0));
        });
        machine.add(slider(Lang.t("Пам'ять сервера"), ram, ramLabel));
        machine.add(Box.createVerticalStrut(10));

        int cores = ProcessLimits.availableCores();
        // A stored count of zero, a negative one, or one above what this machine has starts the
        // slider at all cores. On save a count equal to or above the available cores is stored as
        // 0, so 0 is how the entry records "all".
        int[] coreCount = {server.cpuCores > 0 && server.cpuCores <= cores ? server.cpuCores : cores};
        JLabel coreLabel = new JLabel();
        coreLabel.setFont(Theme.BODY_B);
        coreLabel.setForeground(Theme.ACCENT);
        coreLabel.setText(coresText(coreCount[0], cores));
        Ui.Slider coreSlider = new Ui.Slider(1, cores, 1, coreCount[0]);
        coreSlider.setPreferredSize(new Dimension(320, 30));
        coreSlider.setMaximumSize(new Dimension(320, 30));
        coreSlider.onChange(v -> {
            coreCount[0] = v;
            coreLabel.setText(coresText(v, cores));
        });
        machine.add(slider(Lang.t("Ядра процесора"), coreSlider, coreLabel));
        machine.add(Box.createVerticalStrut(10));

        String[] priorities = {Lang.t("Низький"), Lang.t("Звичайний"), Lang.t("Високий")};
        // The stored priority is compared lower-cased; null, "normal" or any unknown value picks
        // the middle segment, index 1. The save action maps indexes back to "low", "normal" or
        // "high", so an unknown stored value becomes "normal" once saved.
        int priorityIndex = switch (server.priority == null ? "" : server.priority.toLowerCase(Locale.ROOT)) {
            case "low" -> 0;
            case "high" -> 2;
            default -> 1;
        };
        Ui.Segment priority = new Ui.Segment(priorities, priorityIndex);
        priority.setPreferredSize(new Dimension(480, 34));
        priority.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        machine.add(row(Lang.t("Пріоритет"), priority));
        machine.add(Box.createVerticalStrut(8));
        machine.add(hint(Lang.t("Обмеження ядер лишає вільні для гри та решти системи; ")
                + Lang.t("низький пріоритет робить те саме м'якше. ")
                + Lang.t("Застосовується одразу після запуску сервера.")));

        machine.add(Box.createVerticalStrut(16));
        // Each toggle starts from the entry's current flag and is read back into the same field by
        // the save action.
        Ui.Toggle upnp = new Ui.Toggle(server.upnp);
        Ui.Toggle autoRestart = new Ui.Toggle(server.autoRestart);
        Ui.Toggle startWithLauncher = new Ui.Toggle(server.startWithLauncher);
        Ui.Toggle warn = new Ui.Toggle(server.warnBeforeStart);
        Ui.Toggle restartWhenEmpty = new Ui.Toggle(server.restartWhenEmpty);
        // Kept as text here; the save action parses it, clamps it to 0..168 hours and keeps the
        // previous value when it does not parse.
        Ui.Field restartEveryHours = field(String.valueOf(server.restartEveryHours), 5);
        machine.add(title(Lang.t("Догляд за сервером")));
        machine.add(Box.createVerticalStrut(8));
        machine.add(toggleRow(upnp, Lang.t("Відкривати порт на роутері (UPnP)")));
        machine.add(toggleRow(autoRestart, Lang.t("Піднімати сервер знову, якщо він упав")));
        machine.add(toggleRow(startWithLauncher, Lang.t("Запускати разом із лаунчером")));
        machine.add(toggleRow(warn, Lang.t("Перед запуском нагадувати, що потрібно для гри з друзями")));
        machine.add(toggleRow(restartWhenEmpty, Lang.t("Перезапускати лише коли на сервері нікого немає")));
        machine.add(Box.createVerticalStrut(10));
        machine.add(numbers(new String[]{Lang.t("Перезапуск кожні, год")},
                new Ui.Field[]{restartEveryHours}, 90));
        machine.add(Box.createVerticalStrut(8));
        machine.add(hint(Lang.t("Перезапуск спрацьовує лише на падіння: коли ви натискаєте ")
                + Lang.t("«Зупинити», сервер лишається зупиненим.")));

        // OPTIONS -- the GAME: MOTD, caps, difficulty, switches and the world's name with its seed.
        JPanel game = section();
        // With no motd in the file the server's display name is offered, and saving then writes it
        // as the motd.
        Ui.Field motd = field(properties.get("motd", server.name), 24);
        // Numeric options are shown as text and only checked at save time; the same defaults used
        // here serve as fallbacks there when the key is missing.
        Ui.Field port = field(String.valueOf(properties.getInt("server-port", 25565)), 8);
        Ui.Field maxPlayers = field(String.valueOf(properties.getInt("max-players", 10)), 6);
        Ui.Field viewDistance = field(String.valueOf(properties.getInt("view-distance", 10)), 6);
        Ui.Field levelSeed = field(properties.get("level-seed", ""), 16);
        Ui.Field levelName = field(properties.get("level-name", "world"), 14);

        game.add(row(Lang.t("Опис сервера (MOTD)"), motd));
        game.add(Box.createVerticalStrut(10));
        game.add(numbers(new String[]{Lang.t("Порт"), Lang.t("Гравців"), Lang.t("Дальність")},
                new Ui.Field[]{port, maxPlayers, viewDistance}, 110));
        game.add(Box.createVerticalStrut(12));

        Ui.Segment gamemode = new Ui.Segment(new String[]{
                Lang.t("Виживання"), Lang.t("Творчий"), Lang.t("Пригода"), Lang.t("Спостерігач")},
                Math.max(0, GAMEMODES.indexOf(properties.get("gamemode", "survival").toLowerCase(Locale.ROOT))));
        gamemode.setPreferredSize(new Dimension(480, 34));
        gamemode.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        game.add(row(Lang.t("Режим гри"), gamemode));
        game.add(Box.createVerticalStrut(10));

        Ui.Segment difficulty = new Ui.Segment(new String[]{
                Lang.t("Мирна"), Lang.t("Легка"), Lang.t("Звичайна"), Lang.t("Складна")},
                Math.max(0, DIFFICULTIES.indexOf(properties.get("difficulty", "easy").toLowerCase(Locale.ROOT))));
        difficulty.setPreferredSize(new Dimension(480, 34));
        difficulty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        game.add(row(Lang.t("Складність"), difficulty));
        game.add(Box.createVerticalStrut(12));

        // These defaults apply when the key is missing: online-mode and pvp on, command blocks
        // off.
        Ui.Toggle onlineMode = new Ui.Toggle(properties.getBool("online-mode", true));
        Ui.Toggle pvp = new Ui.Toggle(properties.getBool("pvp", true));
        Ui.Toggle commandBlocks = new Ui.Toggle(properties.getBool("enable-command-block", false));
        game.add(toggleRow(onlineMode, Lang.t("Лише ліцензійні акаунти (online-mode)")));
        game.add(toggleRow(pvp, "PvP"));
        game.add(toggleRow(commandBlocks, Lang.t("Командні блоки")));

        game.add(Box.createVerticalStrut(12));
        JPanel worldLine = line(40);
        worldLine.add(caption(Lang.t("Світ")));
        worldLine.add(Box.createHorizontalStrut(8));
        // Fixed maximum widths keep the name and seed fields from stretching across the row; the
        // glue after them takes the remaining width.
        levelName.setMaximumSize(new Dimension(200, 38));
        worldLine.add(levelName);
        worldLine.add(Box.createHorizontalStrut(18));
        worldLine.add(caption(Lang.t("Зерно")));
        worldLine.add(Box.createHorizontalStrut(8));
        levelSeed.setMaximumSize(new Dimension(260, 38));
        worldLine.add(levelSeed);
        worldLine.add(Box.createHorizontalGlue());
        game.add(worldLine);
        game.add(Box.createVerticalStrut(10));
        game.add(hint(Lang.t("Зміни застосовуються після перезапуску сервера. ")
                + Lang.t("Решту ключів можна правити прямо у server.properties — розділ «Файли».")));

        // SOFTWARE -- what the server was made with, plus the Java it runs on.
        JPanel softwarePanel = section();
        // Text left empty is saved as an empty javaPath, the case the placeholder describes as
        // using the launcher's Java.
        Ui.Field javaPath = field(server.javaPath, 30);
        javaPath.setPlaceholder(Lang.t("шлях до java.exe — порожньо означає «як у лаунчері»"));
        Ui.Field jvmArgs = field(server.jvmArgs, 30);
        jvmArgs.setPlaceholder("-XX:+UseG1GC …");

        softwarePanel.add(softwareInfo(server));
        softwarePanel.add(Box.createVerticalStrut(14));
        softwarePanel.add(row("Java", javaPath));
        softwarePanel.add(Box.createVerticalStrut(10));
        softwarePanel.add(row(Lang.t("Аргументи JVM"), jvmArgs));
        softwarePanel.add(Box.createVerticalStrut(10));
        // The build-update row appears only for loader kinds whose isCore() is true; the hint
        // below likewise gets its extra sentences about builds only for those kinds.
        if (server.loaderKind().isCore()) {
            softwarePanel.add(coreUpdateRow(server, servers, log));
            softwarePanel.add(Box.createVerticalStrut(10));
        }
        softwarePanel.add(hint(Lang.t("Ядро й версію гри вибирають при створенні сервера — ")
                + Lang.t("змінити їх у наявного не можна: світ, моди й налаштування пишуться під ")
                + Lang.t("конкретну версію, і підміна ядра під ними ламає саме те, заради чого сервер ")
                + Lang.t("існує. Потрібна інша версія — зробіть сервер поруч і перенесіть у ньог"
                + "о світ.") + (server.loaderKind().isCore()
                ? Lang.t(" Збірка — інша річ: Paper і Purpur випускають їх щодня під ту саму версію ")
                + Lang.t("гри, і оновлення збірки нічого в теці не чіпає, крім самого jar-а.")
                : "")));

        JPanel backupPanel = section();
        // On save the hour interval is clamped to 0..168 and the kept count to 1..50; typing 0 in
        // the kept count stores 1, and text that isn't a number keeps the entry's current value.
        Ui.Toggle backup = new Ui.Toggle(server.backupBeforeStart);
        Ui.Field backupEvery = field(String.valueOf(server.backupEveryHours), 5);
        Ui.Field backupKeep = field(String.valueOf(server.backupKeep), 5);
        backupPanel.add(toggleRow(backup, Lang.t("Робити бекап світу перед запуском")));
        backupPanel.add(Box.createVerticalStrut(10));
        backupPanel.add(numbers(new String[]{Lang.t("Бекап кожні, год"), Lang.t("Тримати бекапів")},
                new Ui.Field[]{backupEvery, backupKeep}, 90));
        backupPanel.add(Box.createVerticalStrut(12));

        JPanel backupActions = line(40);
        // The owner window is looked up when the button is clicked, not here, because at this
        // point the panel is not yet inside any window and the lookup would find none.
        Ui.Btn backupsList = new Ui.Btn(Lang.t("Список бекапів…"), Ui.Kind.SOFT, () -> BackupsDialog.show(
                SwingUtilities.getWindowAncestor(backupPanel), server, servers, log));
        backupsList.fixed(200, 38).font(Theme.SMALL_B);
        backupActions.add(backupsList);
        backupActions.add(Box.createHorizontalStrut(8));
        // The backups folder is created on click if it doesn't exist yet, so the button works
        // before the first backup has been made.
        backupActions.add(folderButton(Lang.t("Тека бекапів"), server.path().resolve("backups"), log));
        backupActions.add(Box.createHorizontalGlue());
        backupPanel.add(backupActions);
        backupPanel.add(Box.createVerticalStrut(10));
        backupPanel.add(hint(Lang.t("Бекап — це zip зі світом у теці backups; його видно у провіднику ")
                + Lang.t("й відновити можна навіть без лаунчера. Старіші за вказану кількість ")
                + Lang.t("видаляються самі. Світ зберігається цілим лише на зупиненому сервері — ")
                + Lang.t("тому автобекап і робиться перед запуском.")));

        // FILES -- quick editors for the main config files, above a browser of the whole folder.
        JPanel folderChips = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        folderChips.setOpaque(false);
        folderChips.setAlignmentX(Component.LEFT_ALIGNMENT);
        folderChips.setPreferredSize(new Dimension(700, 52));
        folderChips.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        // One editor button per listed file, each path resolved under the server folder; the
        // editor is opened on it when clicked.
        for (String file : List.of("server.properties", "ops.json", "whitelist.json",
                "banned-players.json", "eula.txt")) {
            folderChips.add(fileButton(file, server.path().resolve(file), log));
        }

        // The folder browser is told whether the server is running right now.
        ServerFilesPanel files = new ServerFilesPanel(server.path(),
                process != null && process.alive(), log);
        JPanel filesTab = new JPanel(new BorderLayout(0, 8));
        filesTab.setOpaque(false);
        filesTab.add(folderChips, BorderLayout.NORTH);
        filesTab.add(files, BorderLayout.CENTER);

        // ADDRESS -- how players from the internet reach the server: a name of its own, DDNS,
        // a playit.gg tunnel or an address typed in by hand.
        DynamicDns.Provider[] providers = DynamicDns.Provider.values();
        String[] providerTitles = new String[providers.length];
        for (int i = 0; i < providers.length; i++) {
            providerTitles[i] = providers[i].title;
        }
        Ui.Segment provider = new Ui.Segment(providerTitles, server.dnsProviderKind().ordinal());
        provider.setPreferredSize(new Dimension(560, 34));
        provider.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        Ui.Field dnsHost = field(server.dnsHost, 24);
        Ui.Field dnsUser = field(server.dnsUser, 24);
        Ui.Field dnsToken = field(server.dnsToken, 24);
        Ui.Field customAddress = field(server.customAddress, 24);
        customAddress.setPlaceholder(Lang.t("напр. mc.example.com:25565 — порожньо означає «як знайде лаунчер»"));
        // The checks work with what is typed right now, so the fields go into the server entry
        // before each one; the save button writes them too.
        Runnable applyAddress = () -> {
            server.dnsProvider = providers[provider.getSelected()].name();
            server.dnsHost = dnsHost.getText().trim();
            server.dnsUser = dnsUser.getText().trim();
            server.dnsToken = dnsToken.getText().trim();
            server.customAddress = customAddress.getText().trim();
        };
        // The port passed in is the one read from server.properties when the window opened; a port
        // typed into the options page but not yet saved is not used by the address checks.
        JComponent addressTab = addressView(server, servers, properties.getInt("server-port", 25565),
                provider, providers, dnsHost, dnsUser, dnsToken, customAddress, applyAddress, log);

        // Created here rather than on the access page because the save action reads it to write
        // white-list; the access page only displays it.
        Ui.Toggle onlyPlayers = new Ui.Toggle(properties.getBool("white-list", false));
        JPanel stack = new JPanel(new CardLayout());
        stack.setOpaque(false);
        // Fill-mode pages manage their own scrolling; the rest are scrolled by the frame.
        List<Nav> pages = List.of(
                new Nav("server", Lang.t("Сервер"), machine),
                new Nav("options", Lang.t("Налаштування"), game),
                new Nav("console", Lang.t("Консоль"), console(server, process, log), true),
                new Nav("log", Lang.t("Журнал"), logView(server, log), true),
                new Nav("players", Lang.t("Гравці"), playersView(server, process, log)),
                new Nav("software", Lang.t("Ядро"), softwarePanel),
                new Nav("mods", server.loaderKind().isCore() ? Lang.t("Плагіни") : Lang.t("Моди"), modsView(server, log)),
                new Nav("files", Lang.t("Файли"), filesTab, true),
                new Nav("worlds", Lang.t("Світи"), worldsView(server, properties, log)),
                new Nav("backups", Lang.t("Бекапи"), backupPanel),
                new Nav("access", Lang.t("Доступ"), accessView(server, process, onlyPlayers, log)),
                new Nav("address", Lang.t("Адреса"), addressTab));
        // The rail keeps its fixed width and the content takes the whole width to the right edge.
        JPanel rail = new JPanel();
        rail.setOpaque(false);
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setPreferredSize(new Dimension(210, 100));
        rail.setMaximumSize(new Dimension(210, Integer.MAX_VALUE));
        List<Ui.Btn> navButtons = new ArrayList<>();
        for (Nav page : pages) {
            JPanel card = new JPanel(new BorderLayout());
            card.setOpaque(false);
            // Non-fill pages are pinned to the top by top() and then wrapped in a scroll pane;
            // fill pages go in as they are, so their own areas take the whole card.
            card.add(page.fill() ? page.body() : Ui.scroll(top(page.body())),
                    BorderLayout.CENTER);
            stack.add(card, page.id());

            // The button is made without an action because its action refers to nav itself;
            // setAction attaches it right after.
            Ui.Btn nav = new Ui.Btn(page.title(), Ui.Kind.GHOST, null);
            nav.fixed(196, 40).font(Theme.BODY_B);
            nav.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A click resets every rail button to GHOST and then marks only this one SOFT, so
            // exactly one looks selected. navButtons is still being filled during this loop, but
            // it is complete before any click can arrive.
            nav.setAction(() -> {
                ((CardLayout) stack.getLayout()).show(stack, page.id());
                for (Ui.Btn b : navButtons) {
                    b.setKind(Ui.Kind.GHOST);
                }
                nav.setKind(Ui.Kind.SOFT);
            });
            navButtons.add(nav);
            rail.add(nav);
            rail.add(Box.createVerticalStrut(2));
        }
        // CardLayout shows the first card added until told otherwise, so marking the first button
        // keeps the rail in step with the visible page.
        navButtons.get(0).setKind(Ui.Kind.SOFT);
        rail.add(Box.createVerticalGlue());

        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setOpaque(false);
        body.add(rail, BorderLayout.WEST);
        body.add(stack, BorderLayout.CENTER);

        // Fills the current screen; close and save sit in a row at the bottom.
        JDialog dialog = Dialogs.custom(owner, Lang.t("Сервер: ") + server.name, body, 1020, 720);
        fullScreen(dialog);
        JPanel buttons = line(44);
        buttons.setPreferredSize(new Dimension(600, 44));
        buttons.add(Box.createHorizontalGlue());
        // Close disposes the window without any of the save steps, so saved stays false; entry
        // fields already set by an address check keep their new values.
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, dialog::dispose);
        close.fixed(150, 42);
        Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, null);
        save.fixed(200, 42);
        // The properties file is written first. If properties.save() throws an IOException, none
        // of the entry's fields have been assigned yet, the window stays open with the message,
        // and the user can correct the input and save again.
        save.setAction(() -> {
            try {
                properties.set("motd", motd.getText().trim());
                // Each clamp falls back to the value currently in the file, so text that isn't a
                // whole number leaves the option as it was; a number outside the bounds is pulled
                // to the nearest one, so port 70000 becomes 65535 and view distance 2 becomes 3.
                properties.set("server-port", clamp(port.getText(), 1, 65535, properties.getInt("server-port", 25565)));
                properties.set("max-players", clamp(maxPlayers.getText(), 1, 1000, properties.getInt("max-players", 10)));
                properties.set("view-distance", clamp(viewDistance.getText(), 3, 32, properties.getInt("view-distance", 10)));
                // The selected index becomes the exact string the file uses through the lists at
                // the top of the class.
                properties.set("gamemode", GAMEMODES.get(gamemode.getSelected()));
                properties.set("difficulty", DIFFICULTIES.get(difficulty.getSelected()));
                properties.set("online-mode", onlineMode.get());
                properties.set("pvp", pvp.get());
                // white-list comes from the toggle shown on the access page.
                properties.set("white-list", onlyPlayers.get());
                properties.set("enable-command-block", commandBlocks.get());
                // A blank world name is replaced by "world" so level-name is never written empty;
                // the seed, by contrast, may be saved empty.
                properties.set("level-name", levelName.getText().trim().isEmpty() ? "world" : levelName.getText().trim());
                properties.set("level-seed", levelSeed.getText().trim());
                properties.save();

                server.ramMb = ramMb[0];
                // With 8 cores available a slider at 8 stores 0 and a slider at 4 stores 4;
                // availableCores() is asked again at save time for this comparison.
                server.cpuCores = coreCount[0] >= ProcessLimits.availableCores() ? 0 : coreCount[0];
                server.priority = switch (priority.getSelected()) {
                    case 0 -> "low";
                    case 2 -> "high";
                    default -> "normal";
                };
                server.upnp = upnp.get();
                // Copies the address page's fields into the entry, the same step the check button
                // runs before its check.
                applyAddress.run();
                server.backupBeforeStart = backup.get();
                server.autoRestart = autoRestart.get();
                server.startWithLauncher = startWithLauncher.get();
                server.warnBeforeStart = warn.get();
                server.restartWhenEmpty = restartWhenEmpty.get();
                // The fallback is the entry's current value in each case, so text that doesn't
                // parse changes nothing.
                server.backupEveryHours = clamp(backupEvery.getText(), 0, 168, server.backupEveryHours);
                server.restartEveryHours = clamp(restartEveryHours.getText(), 0, 168, server.restartEveryHours);
                server.backupKeep = clamp(backupKeep.getText(), 1, 50, server.backupKeep);
                server.javaPath = javaPath.getText().trim();
                server.jvmArgs = jvmArgs.getText().trim();
                servers.save();
                // Set after both saves have returned and just before the window is disposed.
                saved[0] = true;
                log.accept(Lang.t("Налаштування сервера «") + server.name + Lang.t("» збережено."));
                dialog.dispose();
            } catch (IOException ex) {
                Dialogs.info(dialog, Lang.t("Не вдалося зберегти"),
                        ex.getMessage() == null ? ex.toString() : ex.getMessage());
            }
        });
        buttons.add(close);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(save);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // show returns saved[0] after this call; it is true only if the save action ran to
        // completion before that value is read.
        dialog.setVisible(true);

        return saved[0];
    }

    /** Fill the dialog's current screen, taskbar excluded -- not the whole virtual desktop. */
    private static void fullScreen(JDialog dialog) {
        GraphicsConfiguration gc = dialog.getGraphicsConfiguration();
        // Without a graphics configuration the window keeps the size it already has.
        if (gc == null) {
            return;
        }
        // Screen bounds are shrunk by the insets the toolkit reports, such as a taskbar: a
        // 1920x1080 screen at 0,0 with a 40-pixel bottom inset gives 0,0,1920,1040. Using this
        // screen's own origin keeps the window on the monitor it belongs to rather than spreading
        // over all of them.
        Rectangle bounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        dialog.setBounds(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }

    /** One page of the settings: its rail title, its body, and whether it manages its own scroll. */
    private record Nav(String id, String title, JComponent body, boolean fill) {
        /** A page with normal content, which the frame scrolls on its own. */
        Nav(String id, String title, JComponent body) {
            this(id, title, body, false);
        }
    }

    /**
     * The live console of a running server with a command line under it; a stopped server gets
     * a note instead.
     */
    private static JComponent console(ServerInstance server, ServerProcess process, Consumer<String> log) {
        JPanel panel = section();
        // Decided once when the page is built; a server started after the window opened keeps
        // showing this note until the window is opened again.
        if (process == null || !process.alive()) {
            panel.add(title(Lang.t("Сервер зупинено")));
            panel.add(Box.createVerticalStrut(8));
            panel.add(hint(Lang.t("Консоль з'явиться тут, щойно сервер запуститься. ")
                    + Lang.t("Те, що він писав минулого разу, лежить у розділі «Журнал».")));
            return panel;
        }
        JPanel console = new JPanel(new BorderLayout(0, 10));
        console.setOpaque(false);
        javax.swing.JTextArea out = new javax.swing.JTextArea();
        out.setEditable(false);
        out.setFont(Theme.MONO);
        out.setBackground(Theme.INPUT);
        out.setForeground(Theme.TEXT_SOFT);
        out.setLineWrap(true);
        out.setWrapStyleWord(true);
        // Earlier output from history() is copied in first and the caret moved to the end, so the
        // view opens scrolled to the latest line.
        for (String old : process.history()) {
            out.append(old + "\n");
        }
        out.setCaretPosition(out.getDocument().getLength());
        console.add(Ui.scroll(out), BorderLayout.CENTER);
        // Each new line from the process is appended through Ui.later and the caret moved to the
        // end, so the area keeps following the output; tap returns the handle that later removes
        // this consumer.
        AutoCloseable untap = process.tap(l -> Ui.later(() -> {
            out.append(l + "\n");
            out.setCaretPosition(out.getDocument().getLength());
        }));
        // Closing the window makes the page undisplayable, and the tap is removed then, so a
        // closed console stops receiving lines.
        console.addHierarchyListener(e -> {
            // Only a change in displayability matters, and only the case where the console has
            // lost it.
            if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.DISPLAYABILITY_CHANGED) != 0
                    && !console.isDisplayable()) {
                try {
                    untap.close();
                } catch (Exception ignored) {
                    // The closer only removes the consumer from a list.
                }
            }
        });

        // The text given to the field is its placeholder, shown while nothing is typed.
        Ui.Field command = new Ui.Field(Lang.t("команда серверу, напр. say привіт"), 30);
        command.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        Ui.Btn send = new Ui.Btn(Lang.t("Надіслати"), Ui.Kind.SOFT, null);
        send.fixed(150, 38).font(Theme.SMALL_B);
        // Shared by the button and by Enter in the field. Blank input sends nothing; otherwise the
        // command goes to the process, is echoed to the log with a "> " prefix, and the field is
        // cleared for the next one.
        Runnable sendCommand = () -> {
            String c = command.getText().trim();
            if (c.isEmpty()) {
                return;
            }
            process.send(c);
            log.accept("> " + c);
            command.setText("");
        };
        send.setAction(sendCommand);
        command.addActionListener(e -> sendCommand.run());
        JPanel sendLine = line(40);
        sendLine.add(command);
        sendLine.add(Box.createHorizontalStrut(8));
        sendLine.add(send);
        console.add(sendLine, BorderLayout.SOUTH);
        return console;
    }

    /** The last 500 lines of {@code logs/latest.log}, reloadable on demand. */
    private static JComponent logView(ServerInstance server, Consumer<String> log) {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setFont(Theme.MONO);
        area.setBackground(Theme.INPUT);
        area.setForeground(Theme.TEXT_SOFT);
        // The path is always logs/latest.log under the server folder; reload reads it afresh each
        // time the refresh button calls it.
        Path latest = server.path().resolve("logs").resolve("latest.log");
        Runnable reload = () -> {
            try {
                // A missing log, or a directory where the file should be, reads as an empty list
                // and shows the "no log yet" note instead of an error. Files.readAllLines decodes
                // as UTF-8, so bytes that aren't valid UTF-8 end in the catch branch.
                List<String> lines = Files.isRegularFile(latest) ? Files.readAllLines(latest) : List.of();
                int from = Math.max(0, lines.size() - 500);
                area.setText(lines.isEmpty() ? Lang.t("Журналу ще немає — сервер жодного разу не запускався.")
                        : String.join("\n", lines.subList(from, lines.size())));
                area.setCaretPosition(area.getDocument().getLength());
            } catch (IOException | RuntimeException ex) {
                area.setText(Lang.t("Не вдалося прочитати журнал: ") + ex);
            }
        };
        reload.run();

        JPanel actions = line(38);
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.SOFT, reload);
        refresh.fixed(150, 36).font(Theme.SMALL_B);
        actions.add(refresh);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(fileButton("latest.log", latest, log));
        actions.add(Box.createHorizontalStrut(8));
        actions.add(folderButton(Lang.t("Тека логів"), server.path().resolve("logs"), log));
        actions.add(Box.createHorizontalGlue());
        JPanel page = new JPanel(new BorderLayout(0, 10));
        page.setOpaque(false);
        page.add(actions, BorderLayout.NORTH);
        page.add(Ui.scroll(area), BorderLayout.CENTER);
        page.add(hint(Lang.t("Показано останні 500 рядків. Повний файл — кнопкою latest.log.")), BorderLayout.SOUTH);
        return page;
    }

    /**
     * Players known to the world, and console commands for the one selected -- they only work
     * while the server is running.
     */
    private static JComponent playersView(ServerInstance server, ServerProcess process,
                                          Consumer<String> log) {
        JPanel panel = section();
        // Rows show each player's name and whether they are online; single selection, because each
        // command targets one player.
        javax.swing.DefaultListModel<PlayerData.Player> model = new javax.swing.DefaultListModel<>();
        JList<PlayerData.Player> stats = new JList<>(model);
        stats.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stats.setOpaque(false);
        stats.setFixedCellHeight(34);
        stats.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(PlayerData.Player::name,
                p -> p.online() ? Lang.t("онлайн") : Lang.t("офлайн")));

        JLabel summary = new JLabel(" ");
        summary.setFont(Theme.SMALL_B);
        summary.setForeground(Theme.TEXT_SOFT);
        summary.setAlignmentX(Component.LEFT_ALIGNMENT);

        Runnable reload = () -> {
            // The model is cleared and refilled on every reload, and the summary recomputes the
            // world's size each time, so refresh reflects the files as they are now.
            List<PlayerData.Player> list = PlayerData.read(server, List.of());
            model.clear();
            for (PlayerData.Player p : list) {
                model.addElement(p);
            }
            summary.setText(Lang.t("Гравців у світі: ") + list.size()
                    + Lang.t("   ·   світ важить ") + Theme.humanBytes(PlayerData.worldSize(server)));
        };
        reload.run();

        JPanel toolbar = line(38);
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.SOFT, reload);
        refresh.fixed(150, 36).font(Theme.SMALL_B);
        toolbar.add(refresh);
        toolbar.add(Box.createHorizontalStrut(8));
        // As with the other buttons, the owner window is looked up at click time.
        Ui.Btn details = new Ui.Btn(Lang.t("Детально…"), Ui.Kind.GHOST,
                () -> ServerInfoDialog.show(SwingUtilities.getWindowAncestor(panel), server, process));
        details.fixed(170, 36).font(Theme.SMALL_B);
        toolbar.add(details);
        toolbar.add(Box.createHorizontalGlue());
        panel.add(toolbar);
        panel.add(Box.createVerticalStrut(8));
        panel.add(summary);
        panel.add(Box.createVerticalStrut(8));
        javax.swing.JComponent scroll = Ui.scroll(stats);
        scroll.setPreferredSize(new Dimension(700, 320));
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 320));
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(scroll);
        panel.add(Box.createVerticalStrut(10));

        // The running state sets the buttons' setOn state and the hint once, at build time. Each
        // action checks process.alive() again on click, so a server that stopped in the meantime
        // is sent nothing.
        boolean live = process != null && process.alive();
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.setPreferredSize(new Dimension(700, 90));
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        // Each pair is a button label and a console command; the selected name follows after a
        // space, so picking player42 with the last button sends "whitelist add player42".
        for (String[] action : new String[][]{
                {Lang.t("Кікнути"), "kick"},
                {Lang.t("Забанити"), "ban"},
                {Lang.t("Розбанити"), "pardon"},
                {Lang.t("Дати оператора"), "op"},
                {Lang.t("Зняти оператора"), "deop"},
                {Lang.t("У білий список"), "whitelist add"}}) {
            Ui.Btn button = new Ui.Btn(action[0], Ui.Kind.GHOST, null);
            button.fixed(180, 34).font(Theme.SMALL_B);
            button.setOn(live);
            button.setAction(() -> {
                PlayerData.Player picked = stats.getSelectedValue();
                // Nothing is sent without a selected player.
                if (picked == null || process == null || !process.alive()) {
                    return;
                }
                process.send(action[1] + " " + picked.name());
                log.accept("> " + action[1] + " " + picked.name());
            });
            actions.add(button);
        }
        panel.add(actions);
        panel.add(Box.createVerticalStrut(6));
        panel.add(hint(live
                ? Lang.t("Команди йдуть у консоль сервера — виберіть гравця у списку.")
                : Lang.t("Команди працюють лише на запущеному сервері: він і виконує їх. ")
                + Lang.t("Список гравців читається зі світу, тож видно і тих, хто зараз офлайн.")));
        return panel;
    }

    /**
     * The lists a server keeps next to its world -- who runs it, who may get in at all, who may not.
     */
    private static JComponent accessView(ServerInstance server, ServerProcess process,
                                         Ui.Toggle whitelist, Consumer<String> log) {
        JPanel panel = section();
        // The same toggle the save action reads for white-list, so a change here is saved along
        // with the rest.
        panel.add(toggleRow(whitelist, Lang.t("Білий список (white-list)")));
        panel.add(Box.createVerticalStrut(6));
        panel.add(hint(Lang.t("Поки він вимкнений, на сервер зайде будь-хто, хто знає адресу.")));
        panel.add(Box.createVerticalStrut(14));

        // Three equal columns; each list is read once when the page is built and does not change
        // while the window is open.
        JPanel columns = new JPanel(new GridLayout(1, 3, 12, 0));
        columns.setOpaque(false);
        columns.setAlignmentX(Component.LEFT_ALIGNMENT);
        columns.setPreferredSize(new Dimension(700, 300));
        columns.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));
        columns.add(nameColumn(Lang.t("Оператори"), PlayerData.operators(server)));
        columns.add(nameColumn(Lang.t("Білий список"), PlayerData.whitelisted(server)));
        columns.add(nameColumn(Lang.t("Забанені"), PlayerData.banned(server)));
        panel.add(columns);
        panel.add(Box.createVerticalStrut(12));

        Ui.Field who = new Ui.Field(Lang.t("нік гравця"), 18);
        who.setMaximumSize(new Dimension(260, 38));
        JPanel line = line(40);
        line.add(who);
        line.add(Box.createHorizontalStrut(8));
        boolean live = process != null && process.alive();
        for (String[] action : new String[][]{
                {Lang.t("У білий список"), "whitelist add"},
                {Lang.t("Оператор"), "op"},
                {Lang.t("Забанити"), "ban"}}) {
            Ui.Btn button = new Ui.Btn(action[0], Ui.Kind.SOFT, null);
            button.fixed(170, 38).font(Theme.SMALL_B);
            button.setOn(live);
            button.setAction(() -> {
                // The nick is trimmed; an empty one, or a server that is no longer running, sends
                // nothing. After sending, the field is cleared so the next name can be typed.
                String nick = who.getText().trim();
                if (nick.isEmpty() || process == null || !process.alive()) {
                    return;
                }
                process.send(action[1] + " " + nick);
                log.accept("> " + action[1] + " " + nick);
                who.setText("");
            });
            line.add(button);
            line.add(Box.createHorizontalStrut(6));
        }
        line.add(Box.createHorizontalGlue());
        panel.add(line);
        panel.add(Box.createVerticalStrut(8));
        panel.add(hint(live
                ? Lang.t("Списки оновляться після наступного відкриття вікна — їх веде сам сервер.")
                : Lang.t("Додавати можна лише на запущеному сервері: списки веде він сам, і файли ")
                + Lang.t("під ним переписуються. На зупиненому правте їх у розділі «Файли».")));
        return panel;
    }

    /**
     * The address page: which way players reach the server, the fields that way needs, and its
     * one action -- check the name, update the DDNS record, or connect the playit agent.
     */
    private static JComponent addressView(ServerInstance server, Servers servers, int port,
                                          Ui.Segment provider, DynamicDns.Provider[] providers,
                                          Ui.Field dnsHost, Ui.Field dnsUser, Ui.Field dnsToken,
                                          Ui.Field customAddress, Runnable apply, Consumer<String> log) {
        JPanel panel = section();
        panel.add(row(Lang.t("Спосіб"), provider));
        panel.add(Box.createVerticalStrut(12));

        // These rows are built once and only hidden or shown by the consumer below, so text typed
        // into them survives a change of provider.
        JComponent hostRow = row(Lang.t("Назва"), dnsHost);
        JComponent userRow = row(Lang.t("Ім'я користувача"), dnsUser);
        JComponent tokenRow = row(Lang.t("Токен / пароль"), dnsToken);
        panel.add(hostRow);
        panel.add(Box.createVerticalStrut(8));
        panel.add(userRow);
        panel.add(Box.createVerticalStrut(8));
        panel.add(tokenRow);
        panel.add(Box.createVerticalStrut(12));

        // Starting with a space rather than empty text gives the label a line's height before any
        // status appears.
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        Ui.Btn check = new Ui.Btn(Lang.t("Перевірити зараз"), Ui.Kind.SOFT, null);
        check.fixed(200, 38).font(Theme.SMALL_B);
        Ui.Btn playit = new Ui.Btn(Lang.t("Підключити playit"), Ui.Kind.SOFT, null);
        playit.fixed(200, 38).font(Theme.SMALL_B);
        // apply runs first so the entry holds what is typed right now; AUTO gets the address build
        // and answer check, every other provider the DDNS update.
        check.setAction(() -> {
            apply.run();
            if (server.dnsProviderKind() == DynamicDns.Provider.AUTO) {
                checkAuto(server, servers, port, status, check, log);
            } else {
                checkNow(server, servers, port, status, check, log);
            }
        });
        playit.setAction(() -> connectPlayit(status, playit, log));
        JPanel actions = line(40);
        actions.add(check);
        actions.add(playit);
        actions.add(Box.createHorizontalStrut(12));
        actions.add(status);
        actions.add(Box.createHorizontalGlue());
        panel.add(actions);
        panel.add(Box.createVerticalStrut(8));
        JLabel about = hint(" ");
        panel.add(about);
        panel.add(Box.createVerticalStrut(18));

        panel.add(title(Lang.t("Своя адреса")));
        panel.add(Box.createVerticalStrut(8));
        panel.add(row(Lang.t("Адреса для гравців"), customAddress));
        panel.add(Box.createVerticalStrut(8));
        panel.add(hint(Lang.t("Якщо у вас є власний домен чи статична адреса — впишіть її, і саме її ")
                + Lang.t("лаунчер показуватиме гравцям.")));

        // Only the fields and the button of the chosen way are shown.
        Consumer<Integer> shown = index -> {
            // AUTO shows the name row and the check button; DUCKDNS adds the token row; NOIP adds
            // the user and token rows; PLAYIT shows only the connect button; NONE shows none of
            // them. The status line is cleared on every switch so an old result is not left under
            // a new provider.
            DynamicDns.Provider p = providers[index];
            boolean named = p == DynamicDns.Provider.AUTO || p == DynamicDns.Provider.DUCKDNS
                    || p == DynamicDns.Provider.NOIP;
            hostRow.setVisible(named);
            userRow.setVisible(p == DynamicDns.Provider.NOIP);
            tokenRow.setVisible(p == DynamicDns.Provider.DUCKDNS || p == DynamicDns.Provider.NOIP);
            check.setVisible(named);
            playit.setVisible(p == DynamicDns.Provider.PLAYIT);
            dnsHost.setPlaceholder(switch (p) {
                case DUCKDNS -> Lang.t("піддомен, напр. myserver42");
                case NOIP -> Lang.t("напр. myserver.ddns.net");
                default -> Lang.t("латиницею, напр. myserver42");
            });
            status.setText(" ");
            about.setText(Lang.t("<html><body style='width:620px'>" + switch (p) {
                case NONE -> Lang.t("Адресу для гравців не публікуємо: гравці з інтернету заходять ")
                        + Lang.t("за вашою зовнішньою IP, якщо порт відкрито.");
                case AUTO -> Lang.t("Назва перетворюється на адресу виду назва.IP.sslip.io — нічого ")
                        + Lang.t("реєструвати не треба. Змінилась IP — зміниться й адреса.");
                case PLAYIT -> Lang.t("Тунель playit.gg дає постійну адресу без відкриття портів. ")
                        + Lang.t("Підключіть агент один раз — він запускатиметься разом із сервером.");
                case DUCKDNS, NOIP -> Lang.t("Постійна назва у сервісі ") + p.title
                        + Lang.t(": лаунчер оновлює її при кожній зміні вашої IP. Назву й токен ")
                        + Lang.t("беруть у своєму кабінеті на сайті ") + p.site;
            } + "</body></html>"));
            // Showing and hiding rows changes the layout, so the panel is revalidated and
            // repainted for hidden rows to give up their space.
            panel.revalidate();
            panel.repaint();
        };
        provider.onChange(shown);
        // Called once by hand so the page matches the stored provider before any change arrives.
        shown.accept(provider.getSelected());
        return panel;
    }

    /** The server's mods or plugins folder: switch each one on or off, delete, reload the list. */
    private static JComponent modsView(ServerInstance server, Consumer<String> log) {
        // isCore() chooses the wording for plugins or mods, and addonFolder() gives the subfolder
        // under the server path that is listed and opened.
        boolean plugins = server.loaderKind().isCore();
        String subdir = server.loaderKind().addonFolder();
        JPanel panel = section();

        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel head = new JLabel(" ");
        head.setFont(Theme.SMALL_B);
        head.setForeground(Theme.TEXT_SOFT);
        head.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The delete action inside the rebuild has to call the rebuild again, but the local reload
        // can't be referred to inside its own initializer, so it is reached through this holder,
        // filled before the first run.
        Runnable[] reloadRef = new Runnable[1];
        Runnable reload = new Runnable() {
            public void run() {
                // Each run drops the previous rows and builds one row per file found, so every
                // toggle and button belongs to the current list.
                list.removeAll();
                List<ModFile> found = renvotor.core.mods.InstalledMods.list(server.path(), subdir);
                head.setText(found.isEmpty()
                        ? (plugins ? Lang.t("Плагінів у сервері немає.")
                                : Lang.t("Модів у сервері немає."))
                        : (found.size() + Lang.t(" шт.   ·   вимкнений мод лишається в теці з ")
                                + Lang.t("позначкою .disabled")));
                for (ModFile m : found) {
                    JPanel row = line(40);
                    Ui.Toggle on = new Ui.Toggle(m.enabled);
                    // Flipping the toggle acts on the file at once, not on save; the name's colour
                    // was picked from the state at build time and changes on the next reload.
                    on.onChange(v -> {
                        renvotor.core.mods.InstalledMods.setEnabled(m, v);
                        log.accept((v ? Lang.t("Увімкнено мод: ") : Lang.t("Вимкнено мод: "))
                                + m.activeName());
                    });
                    row.add(on);
                    row.add(Box.createHorizontalStrut(10));
                    JLabel name = new JLabel(m.activeName());
                    name.setFont(Theme.BODY);
                    name.setForeground(m.enabled ? Theme.TEXT : Theme.TEXT_DIM);
                    row.add(name);
                    row.add(Box.createHorizontalGlue());
                    Ui.Btn delete = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, () -> {
                        // The list is rebuilt only when delete reports success; removing and
                        // adding children doesn't relayout by itself, hence revalidate and
                        // repaint.
                        if (renvotor.core.mods.InstalledMods.delete(m)) {
                            log.accept(Lang.t("Мод видалено: ") + m.activeName());
                            reloadRef[0].run();
                            list.revalidate();
                            list.repaint();
                        }
                    });
                    delete.fixed(140, 32).font(Theme.SMALL_B);
                    row.add(delete);
                    list.add(row);
                    list.add(Box.createVerticalStrut(4));
                }
            }
        };
        reloadRef[0] = reload;
        reload.run();

        JPanel toolbar = line(38);
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.SOFT, () -> {
            // The same rebuild-then-relayout sequence as after a delete.
            reload.run();
            list.revalidate();
            list.repaint();
        });
        refresh.fixed(150, 36).font(Theme.SMALL_B);
        toolbar.add(refresh);
        toolbar.add(Box.createHorizontalStrut(8));
        toolbar.add(folderButton(
                plugins ? Lang.t("Тека плагінів") : Lang.t("Тека модів"),
                server.path().resolve(subdir), log));
        toolbar.add(Box.createHorizontalGlue());
        panel.add(toolbar);
        panel.add(Box.createVerticalStrut(8));
        panel.add(head);
        panel.add(Box.createVerticalStrut(8));
        panel.add(list);
        panel.add(Box.createVerticalStrut(10));
        panel.add(hint(plugins
                ? Lang.t("Плагін живе лише на сервері: гравцям ставити нічого, вони заходять ")
                + Lang.t("звичайним клієнтом. Тому й мод із каталогу сюди не підійде — ")
                + Lang.t("плагіни шукайте як плагіни для Paper. Ставити їх найпростіше з ")
                + Lang.t("теки: перетягнути jar і оновити список.")
                : Lang.t("Мод серверу потрібен той самий, що й гравцям, і тієї ж версії — ")
                + Lang.t("інакше вхід закінчиться відмовою про невідповідність. Ставити їх сюди ")
                + Lang.t("найпростіше з теки: перетягнути jar і оновити список."))
        );
        return panel;
    }

    /**
     * Worlds the server folder actually holds (folders with a {@code level.dat}), the active one
     * highlighted, each with its size.
     */
    private static JComponent worldsView(ServerInstance server, ServerProperties properties,
                                         Consumer<String> log) {
        JPanel panel = section();
        // The active world comes from the properties as loaded, not from the world field on the
        // options page, so a new name typed but not yet saved is not highlighted.
        String active = properties.get("level-name", "world");
        List<Path> worlds = new ArrayList<>();
        // Only direct children of the server folder are scanned; a folder counts as a world only
        // if it holds a regular file named level.dat. Sorting is by lower-cased name, so Alpha,
        // beta and Gamma come in that order.
        try (Stream<Path> scan = Files.list(server.path())) {
            scan.filter(Files::isDirectory)
                    .filter(path -> Files.isRegularFile(path.resolve("level.dat")))
                    .sorted(Comparator.comparing(v -> v.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(worlds::add);
        } catch (IOException e) {
            // After a read error the list is empty, so the empty-state note below is added after
            // this message as well.
            panel.add(hint(Lang.t("Не вдалося прочитати теку сервера: ") + e));
        }
        if (worlds.isEmpty()) {
            panel.add(title(Lang.t("Світів ще немає")));
            panel.add(Box.createVerticalStrut(8));
            panel.add(hint(Lang.t("Світ з'являється при першому запуску сервера — гра створює його сама ")
                    + Lang.t("за назвою й зерном із розділу «Налаштування».")));
            return panel;
        }
        for (Path world : worlds) {
            String name = world.getFileName().toString();
            JPanel line = line(40);
            // The match against level-name is exact and case-sensitive.
            JLabel who = new JLabel(name + (name.equals(active)
                    ? Lang.t("   ·   активний") : ""));
            who.setFont(name.equals(active) ? Theme.BODY_B : Theme.BODY);
            who.setForeground(name.equals(active) ? Theme.ACCENT : Theme.TEXT);
            line.add(who);
            line.add(Box.createHorizontalStrut(12));
            // Each world folder is walked for its size while the page is being built.
            JLabel size = new JLabel(Theme.humanBytes(folderSize(world)));
            size.setFont(Theme.SMALL);
            size.setForeground(Theme.TEXT_DIM);
            line.add(size);
            line.add(Box.createHorizontalGlue());
            line.add(folderButton(Lang.t("Відкрити"), world, log));
            panel.add(line);
            panel.add(Box.createVerticalStrut(4));
        }
        panel.add(Box.createVerticalStrut(10));
        panel.add(hint(Lang.t("Який зі світів сервер піднімає, вирішує поле «Світ» у розділі ")
                + Lang.t("«Налаштування»: там пишеться назва теки. Щоб почати новий світ, дайте ")
                + Lang.t("нову назву — старий лишиться на диску недоторканим.")));
        return panel;
    }

    /** One column of the access lists, titled with the count. */
    private static JComponent nameColumn(String caption, List<String> names) {
        JPanel column = new JPanel(new BorderLayout(0, 6));
        column.setOpaque(false);
        JLabel head = new JLabel(caption + "   ·   " + names.size());
        head.setFont(Theme.SMALL_B);
        head.setForeground(Theme.TEXT_SOFT);
        column.add(head, BorderLayout.NORTH);
        javax.swing.DefaultListModel<String> model = new javax.swing.DefaultListModel<>();
        for (String name : names) {
            model.addElement(name);
        }
        JList<String> list = new JList<>(model);
        list.setOpaque(false);
        list.setFixedCellHeight(28);
        list.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(name -> name, name -> ""));
        column.add(Ui.scroll(list), BorderLayout.CENTER);
        return column;
    }

    /** Total size of the regular files under a folder; anything unreadable counts as zero. */
    private static long folderSize(Path folder) {
        // Files.walk visits the folder and everything nested in it, and only regular files are
        // summed. A file whose size can't be read adds 0, so files of 10, 20 and one unreadable
        // give 30; an error while walking makes the whole result 0.
        try (Stream<Path> all = Files.walk(folder)) {
            return all.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .sum();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }

    /** Where the server runs and with what -- the kind and version picked when it was made. */
    private static JComponent softwareInfo(ServerInstance server) {
        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.setAlignmentX(Component.LEFT_ALIGNMENT);
        info.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));

        LoaderKind kind;
        try {
            // An unknown loader name falls back to VANILLA for display.
            kind = LoaderKind.valueOf(server.loader);
        } catch (IllegalArgumentException e) {
            kind = LoaderKind.VANILLA;
        }
        info.add(row(Lang.t("Ядро"), value(kind.title)));
        info.add(Box.createVerticalStrut(8));
        info.add(row(Lang.t("Версія гри"), value(server.versionId.isBlank() ? "—" : server.versionId)));
        info.add(Box.createVerticalStrut(8));
        // Core kinds label this row as a build and prefix the number with #, so loaderVersion 123
        // shows as #123; other kinds show the version as stored, and a blank one shows a dash.
        info.add(row(kind.isCore() ? Lang.t("Збірка") : Lang.t("Версія ядра"),
                value((server.loaderVersion.isBlank() ? "—" : (kind.isCore() ? "#" : "") + server.loaderVersion))));
        return info;
    }

    /**
     * The update button for core builds: resolves the newest build for the server's own game
     * version and, if it differs, records it -- the file itself downloads at the next start.
     */
    private static JComponent coreUpdateRow(ServerInstance server, Servers servers,
                                            Consumer<String> log) {
        JPanel line = line(38);
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);

        Ui.Btn check = new Ui.Btn(Lang.t("Оновити збірку"), Ui.Kind.SOFT, null);
        check.fixed(180, 36).font(Theme.SMALL_B);
        check.setAction(() -> {
            // The button is switched off while a lookup runs, so a second one can't start; every
            // outcome switches it back on.
            check.setOn(false);
            status.setForeground(Theme.TEXT_DIM);
            status.setText(Lang.t("Питаємо ") + server.loaderKind().title + "…");
            // The lookup runs off the Swing thread; as a daemon thread it does not keep the
            // application alive if it is still waiting when the app exits.
            Thread async = new Thread(() -> {
                try {
                    // The newest build is asked for the server's own versionId, so the game
                    // version never changes; only loaderVersion can be replaced.
                    String latest = Cores.resolveBuild(server.loaderKind(), server.versionId, "");
                    Ui.later(() -> {
                        check.setOn(true);
                        // Equal build strings mean nothing to do. Otherwise the new build is
                        // recorded and servers.save() runs right away, apart from the window's
                        // save button, and the old and new numbers are logged.
                        if (latest.equals(server.loaderVersion)) {
                            status.setText(Lang.t("Уже найсвіжіша: #") + latest);
                            return;
                        }
                        String old = server.loaderVersion;
                        server.loaderVersion = latest;
                        servers.save();
                        status.setForeground(Theme.ACCENT);
                        status.setText(Lang.t("Буде #") + latest
                                + Lang.t(" — файл завантажиться при наступному запуску"));
                        log.accept(server.name + ": " + server.loaderKind().title
                                + " #" + old + " -> #" + latest);
                    });
                } catch (IOException | RuntimeException ex) {
                    // The message is taken here because the label is set later; it is cut to 90
                    // characters plus an ellipsis, so a 120-character message shows its first 90.
                    String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    Ui.later(() -> {
                        check.setOn(true);
                        status.setForeground(Theme.DANGER);
                        status.setText(message.length() > 90 ? message.substring(0, 90) + "…" : message);
                    });
                }
            }, "core-update");
            async.setDaemon(true);
            async.start();
        });
        line.add(check);
        line.add(Box.createHorizontalStrut(12));
        line.add(status);
        line.add(Box.createHorizontalGlue());
        return line;
    }

    /** A bold value label for the info rows. */
    private static JLabel value(String text) {
        // Bold, full-colour text sets values apart from the softer captions beside them.
        JLabel label = new JLabel(text);
        label.setFont(Theme.BODY_B);
        label.setForeground(Theme.TEXT);
        return label;
    }

    private static JPanel section() {
        // Transparent vertical stack used as the body of most pages; children are added top to
        // bottom.
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /** Rows stick to the top of their page even when the content is shorter than it. */
    private static JComponent top(JComponent body) {
        // BorderLayout.NORTH gives the body its preferred height at the top instead of stretching
        // it over the whole visible area.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(body, BorderLayout.NORTH);
        return wrap;
    }

    /** A left-to-right row of fixed height that stretches to the full width. */
    private static JPanel line(int height) {
        JPanel line = new JPanel();
        line.setOpaque(false);
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        line.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A fixed maximum height with unlimited width lets the row stretch across a vertical
        // BoxLayout without growing taller; left alignment matches the other rows, since BoxLayout
        // places children by their alignmentX.
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return line;
    }

    /** Several short numeric fields on one row with generous gaps between them. */
    private static JComponent numbers(String[] captions, Ui.Field[] fields, int width) {
        JPanel line = line(40);
        // Captions and fields are paired by index, so both arrays must have the same length; 18
        // pixels separate pairs, 8 separate a caption from its field, and width caps each field's
        // maximum width.
        for (int i = 0; i < captions.length; i++) {
            if (i > 0) {
                line.add(Box.createHorizontalStrut(18));
            }
            line.add(caption(captions[i]));
            line.add(Box.createHorizontalStrut(8));
            fields[i].setMaximumSize(new Dimension(width, 38));
            line.add(fields[i]);
        }
        line.add(Box.createHorizontalGlue());
        return line;
    }

    /** A slider row: caption, the slider, and the current value on the right end. */
    private static JComponent slider(String caption, Ui.Slider slider, JLabel value) {
        // The caption and value keep their natural widths while the glue at the end soaks up what
        // is left, so the slider sits right after its caption.
        JPanel line = line(36);
        line.add(caption(caption));
        line.add(Box.createHorizontalStrut(12));
        line.add(slider);
        line.add(Box.createHorizontalStrut(12));
        line.add(value);
        line.add(Box.createHorizontalGlue());
        return line;
    }

    private static JLabel title(String text) {
        // Left alignment keeps headings flush with the rows of a vertical section.
        JLabel title = new JLabel(text);
        title.setFont(Theme.H3);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        return title;
    }

    private static JLabel hint(String text) {
        // The fixed-width HTML body makes the label wrap its text at 620 pixels instead of growing
        // into one long line.
        JLabel label = new JLabel(Lang.t("<html><body style='width:620px'>" + text + "</body></html>"));
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static String coresText(int value, int max) {
        // At or above the maximum the value carries an "all" mark, so 8 of 8 reads as all; below
        // it the text is value of max, as in 4 of 8.
        return value >= max ? value + Lang.t(" (усі)") : value + Lang.t(" з ") + max;
    }

    /** Opens a server subfolder in the system file manager, creating it first if needed. */
    private static Ui.Btn folderButton(String text, Path dir, Consumer<String> log) {
        Ui.Btn button = new Ui.Btn(text, Ui.Kind.SOFT, null);
        button.fixed(150, 34).font(Theme.SMALL_B);
        button.setAction(() -> {
            try {
                // The folder is created first, so folders that don't exist yet can still be
                // opened. Failures to create or open, including a platform where Desktop is
                // unsupported, go to the log rather than to a dialog.
                Files.createDirectories(dir);
                Desktop.getDesktop().open(dir.toFile());
            } catch (IOException | RuntimeException ex) {
                log.accept(Lang.t("Не вдалося відкрити теку: ") + ex.getMessage());
            }
        });
        return button;
    }

    /** Opens one file of the folder in the in-place editor instead of the system text program. */
    private static Ui.Btn fileButton(String text, Path file, Consumer<String> log) {
        Ui.Btn button = new Ui.Btn(text, Ui.Kind.GHOST, null);
        button.fixed(170, 34).font(Theme.SMALL_B);
        // The owner window is looked up at click time, when the button is inside the window.
        button.setAction(() -> TextFileDialog.show(SwingUtilities.getWindowAncestor(button), file, log));
        return button;
    }

    private static Ui.Field field(String value, int columns) {
        Ui.Field field = new Ui.Field("", columns);
        // A null value becomes empty text, so a null entry field is saved back as an empty string.
        field.setText(value == null ? "" : value);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        return field;
    }

    private static JLabel caption(String text) {
        // Softer colour than value() so captions and the values beside them read apart.
        JLabel label = new JLabel(text);
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT_SOFT);
        return label;
    }

    private static JComponent row(String label, JComponent control) {
        JPanel line = line(40);
        JLabel caption = caption(label);
        // The caption is fixed at 190 pixels wide so controls in consecutive rows start at the
        // same x.
        caption.setPreferredSize(new Dimension(190, 20));
        caption.setMinimumSize(new Dimension(190, 20));
        caption.setMaximumSize(new Dimension(190, 24));
        line.add(caption);
        line.add(Box.createHorizontalStrut(10));
        line.add(control);
        return line;
    }

    private static JComponent toggleRow(Ui.Toggle toggle, String text) {
        // The toggle comes first and the text after it, with glue filling the rest of the row.
        JPanel line = line(34);
        line.add(toggle);
        line.add(Box.createHorizontalStrut(12));
        line.add(caption(text));
        line.add(Box.createHorizontalGlue());
        return line;
    }

    private static int clamp(String raw, int min, int max, int fallback) {
        try {
            // The text is trimmed, parsed and pulled into min..max; anything that isn't a valid
            // int, including numbers too big for an int, returns fallback. With 1..65535, "70000"
            // gives 65535, " 80 " gives 80 and "abc" gives fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(raw.trim())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Builds the automatic address from the chosen name and the external IP, remembers it and
     * checks whether the server answers there.
     */
    private static void checkAuto(ServerInstance server, Servers servers, int port, JLabel status,
                                  Ui.Btn check, Consumer<String> log) {
        // The typed name is cleaned first; if nothing usable is left the check stops with a prompt
        // and no thread is started.
        String host = DynamicDns.cleanName(server.dnsHost);
        if (host.isEmpty()) {
            status.setForeground(Theme.DANGER);
            status.setText(Lang.t("Впишіть назву — латиницею, наприклад myserver42."));
            return;
        }
        check.setOn(false);
        check.setText(Lang.t("Перевіряємо…"));
        status.setForeground(Theme.TEXT_DIM);
        status.setText(Lang.t("Дізнаємося зовнішню адресу…"));

        Thread thread = new Thread(() -> {
            // externalIp and autoHost both run on the worker; an empty result means no address
            // could be formed and ends with an error.
            String resolved = DynamicDns.autoHost(host, DynamicDns.externalIp());
            if (resolved.isEmpty()) {
                Ui.later(() -> {
                    check.setOn(true);
                    check.setText(Lang.t("Перевірити зараз"));
                    status.setForeground(Theme.DANGER);
                    status.setText(Lang.t("Не вдалося визначити зовнішню адресу — перевірте інтернет."));
                });
                return;
            }
            // The address is stored and the entry list saved before the answer check, so it is
            // kept even if the server doesn't answer; this save also writes the address fields
            // apply set before the check.
            server.autoAddress = resolved;
            servers.save();
            // The result's message goes to both the log and the status line, and ok() picks the
            // colour.
            AddressCheck.Result result = AddressCheck.check(resolved, port, true);
            log.accept(Lang.t("Адреса для гравців: ") + resolved + ":" + port + " — " + result.message());
            Ui.later(() -> {
                check.setOn(true);
                check.setText(Lang.t("Перевірити зараз"));
                status.setForeground(result.ok() ? Theme.ACCENT : Theme.TEXT_SOFT);
                status.setText(resolved + ":" + port + "   ·   " + result.message());
            });
        }, "auto-address-check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The whole playit setup in the launcher's own window: agent download, claim code, browser
     * confirmation, secret exchange with a time limit.
     */
    private static void connectPlayit(JLabel status, Ui.Btn button, Consumer<String> log) {
        // A non-blank stored secret means an agent is already linked, and nothing else is done.
        if (!Tunnel.secret().isBlank()) {
            status.setForeground(Theme.ACCENT);
            status.setText(Lang.t("Агент уже підключено. Адреса з'явиться після запуску сервера."));
            return;
        }
        button.setOn(false);
        button.setText(Lang.t("Підключаємо…"));
        status.setForeground(Theme.TEXT_DIM);
        status.setText(Lang.t("Завантажуємо агент playit.gg…"));

        Thread thread = new Thread(() -> {
            // Status texts reach the label through Ui.later, log lines go to the log consumer, and
            // byte counts are ignored.
            Progress progress = new Progress() {
                @Override
                public void status(String text) {
                    Ui.later(() -> status.setText(text));
                }

                @Override
                public void bytes(long done, long total) {
                }

                @Override
                public void log(String text) {
                    log.accept(text);
                }
            };
            try {
                // Each step needs the one before: the agent, a claim code, the confirmation URL
                // for that code (opened in the browser); exchange then waits, with 180 as its
                // limit, and returns the secret, which is stored before prepare uses it.
                Tunnel.ensureAgent(progress);
                String code = Tunnel.claimCode(progress);
                String url = Tunnel.claimUrl(progress, code, "RenvoTor");
                Ui.later(() -> status.setText(Lang.t("Підтвердіть агент у браузері — чекаємо…")));
                log.accept(Lang.t("playit.gg: сторінка підтвердження — ") + url);
                OS.openBrowser(url);
                String secret = Tunnel.exchange(progress, code, 180);
                Tunnel.saveSecret(secret);
                Tunnel.prepare(progress, secret, "RenvoTor");
                Ui.later(() -> {
                    button.setOn(true);
                    button.setText(Lang.t("Підключити playit"));
                    status.setForeground(Theme.ACCENT);
                    status.setText(Lang.t("Готово! Адреса з'явиться у вкладці після запуску сервера."));
                });
            } catch (IOException | RuntimeException e) {
                // The button is switched back on and its label restored on failure too, so the
                // user can try again.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept("playit.gg: " + message);
                Ui.later(() -> {
                    button.setOn(true);
                    button.setText(Lang.t("Підключити playit"));
                    status.setForeground(Theme.DANGER);
                    status.setText(message);
                });
            }
        }, "playit-claim");
        thread.setDaemon(true);
        thread.start();
    }

    /** Pushes the current external address to the chosen DDNS service and shows the result. */
    private static void checkNow(ServerInstance server, Servers servers, int port, JLabel status,
                                 Ui.Btn check, Consumer<String> log) {
        // NONE has nothing to update, so it only asks the user to choose a service.
        if (server.dnsProviderKind() == DynamicDns.Provider.NONE) {
            status.setForeground(Theme.TEXT_DIM);
            status.setText(Lang.t("Виберіть сервіс і впишіть назву."));
            return;
        }
        check.setOn(false);
        check.setText(Lang.t("Перевіряємо…"));
        status.setForeground(Theme.TEXT_DIM);
        status.setText(Lang.t("Дізнаємося зовнішню адресу…"));
        Thread thread = new Thread(() -> {
            // The external address may come back null; it is still passed to update, and the
            // status line then leaves out the part naming the address.
            String address = DynamicDns.externalIp();
            try {
                // update returns the host to show, and the entry list is saved only after it
                // succeeds.
                String host = DynamicDns.update(server, address);
                servers.save();
                Ui.later(() -> {
                    check.setOn(true);
                    check.setText(Lang.t("Перевірити зараз"));
                    status.setForeground(Theme.ACCENT);
                    status.setText(Lang.t("Готово: ") + host + ":" + port
                            + (address == null ? "" : Lang.t("  ·  вказує на ") + address));
                    // The warning replaces the success text set just above, within the same
                    // Ui.later run.
                    if (address != null && DynamicDns.behindCarrierNat(address)) {
                        // The address answers from the carrier's shared pool:
                        // a warning, not a success -- nobody else on the internet will reach it.
                        status.setForeground(Theme.DANGER);
                        status.setText(host + ":" + port
                                + Lang.t("  ·  але провайдер дав адресу зі спільного NAT — "
                                        + "ззовні не зайдуть"));
                    }
                });
            } catch (IOException e) {
                // Only the first line of the failure reaches the label, taken from the message or,
                // when there is none, from toString().
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept("DDNS: " + message);
                Ui.later(() -> {
                    check.setOn(true);
                    check.setText(Lang.t("Перевірити зараз"));
                    status.setForeground(Theme.DANGER);
                    status.setText(message);
                });
            }
        }, "ddns-check");
        thread.setDaemon(true);
        thread.start();
    }
}
