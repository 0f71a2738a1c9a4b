package renvotor.core.cloud;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.ai.TclAi;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.worlds.PlayerStats;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * The launcher's side of the cabinet: keeps the local data in step with
 * the web cabinet.
 *
 * <p>Everything is best-effort. Without a cloud configuration none of this
 * runs - {@link #configured()} decides.</p>
 *
 * <p>What is synced, and on what rhythm:</p>
 * <ul>
 *   <li>presence - every minute while a game runs, every 5 minutes
 *       otherwise, and at once when a game starts or stops</li>
 *   <li>play sessions - on every sync pass (only new ones go up)</li>
 *   <li>the profile name - outwards when it changed, inwards as
 *       soon as the site's name is newer</li>
 *   <li>friends and requests - both ways on every sync pass</li>
 * </ul>
 *
 * <p>Network calls run on the worker thread.
 * {@link #signIn} must NOT be called from the EDT - it blocks on the worker,
 * which briefly waits on the EDT too.</p>
 */
public final class CloudSync {

    private static final long SYNC_EVERY = TimeUnit.MINUTES.toMillis(3);
    private static final long ONLINE_EVERY = TimeUnit.MINUTES.toMillis(5);
    private static final long PLAYING_EVERY = TimeUnit.MINUTES.toMillis(1);
    /** Game statistics change slowly and live in files - send them four times a day at most. */
    private static final long GAME_STATS_EVERY = TimeUnit.HOURS.toMillis(6);
    /** Don't ask the server again for the same not-yet-registered friend quite so soon. */
    private static final long NO_CABINET_RETRY = TimeUnit.DAYS.toMillis(1);
    /** Sessions are pushed in batches of this size. */
    private static final int BATCH = 400;

    private final Settings settings;
    private final Sessions sessions;
    private final Friends friends;
    private final Inbox inbox;
    private final Profiles profiles;
    private final Consumer<String> log;

    private final CloudLink link = CloudLink.load();
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "cloud-sync");
                thread.setDaemon(true);
                return thread;
            });
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** friend code (upper-case) -> last presence seen. Replaced wholesale on every sync. */
    private volatile Map<String, Cloud.Presence> presence = Map.of();
    /** Set while something is being exchanged, for the "synchronising" mark in the UI. */
    private volatile boolean busy;
    /** The last failure, in plain words. Empty means fine. */
    private volatile String lastError = "";

    // --- what the launcher is doing right now ----------------------------
    private volatile String playingVersion = "";
    private volatile String playingLoader = "";
    private volatile String playingBuild = "";
    private volatile long playingSince;
    /** How many games are running at once - so a second launch never lets the first stop read as "left the game". */
    private volatile int gamesRunning;
    /** What was last sent for presence - to tell "still playing" apart from "player just left". */
    private long lastPresenceAt;
    private String lastPresenceState = "";

    private volatile int aiUsed;
    private volatile int aiLimit;

    /** Migrates old local profiles if old data is present. */
    public CloudSync(Settings settings, Sessions sessions, Friends friends,
                     Inbox inbox, Profiles profiles, Consumer<String> log) {
        this.settings = settings;
        this.sessions = sessions;
        this.friends = friends;
        this.inbox = inbox;
        this.profiles = profiles;
        this.log = log;
        migrateLegacy();
    }

    private void migrateLegacy() {
        // Legacy profile codes, an invalid linked code and an unlinked stored
        // profile id all move their data to the shared empty owner.
        Set<String> ownerCodes = new LinkedHashSet<>(settings.legacyProfileCodes);
        // A stored link with an invalid code is dropped, and its data goes to the shared owner.
        if (link.linked() && !ProfileId.valid(link.code)) {
            ownerCodes.add(link.code);
            link.forget();
            link.save();
        }
        if (!link.linked() && !settings.profileId.isBlank()) {
            ownerCodes.add(settings.profileId);
            settings.profileId = "";
            settings.profileEmail = "";
        }
        ownerCodes.removeIf(String::isBlank);
        // Nothing to move and no legacy list means no save. Blank legacy codes alone still lead to
        // the list being cleared and saved.
        if (ownerCodes.isEmpty() && settings.legacyProfileCodes.isEmpty()) return;
        sessions.reassign(ownerCodes, "");
        friends.reassign(ownerCodes, "");
        inbox.reassign(ownerCodes, "");
        settings.legacyProfileCodes.clear();
        settings.save();
    }

    // --- state read by the UI ----------------------------------------------

    public boolean configured() { return CloudConfig.configured(); }

    public boolean signedIn() { return configured() && link.linked() && ProfileId.valid(settings.profileId); }

    public int aiUsed() { return aiUsed; }
    public int aiLimit() { return aiLimit; }

    /**
     * Asks the cabinet for one unit of AI use - checked against the quota
     * and counted there.
     *
     * <p>Blocking - runs the request on the worker thread.</p>
     *
     * @throws TclAi.AiError when the cabinet refuses the request
     */
    public void checkAi(String nick) throws IOException {
        // Without a cloud configuration, AI use is not checked at all.
        if (!configured()) return;
        if (!signedIn()) {
            throw new TclAi.AiError(TclAi.AiError.Kind.BAD_REQUEST,
                    Lang.t("Помічник працює з профілем: увійдіть поштою у вкладці «Профіль»."));
        }
        try {
            Json usage = onWorker(() -> Cloud.aiUse(link, nick));
            aiUsed = usage.get("used").asInt(aiUsed);
            aiLimit = usage.get("limit").asInt(aiLimit);
            changed();
        } catch (Cloud.CloudException e) {
            TclAi.AiError.Kind kind = switch (e.code) {
                case "premium_only" -> TclAi.AiError.Kind.BAD_REQUEST;
                case "ai_limit" -> TclAi.AiError.Kind.BUSY;
                default -> TclAi.AiError.Kind.OTHER;
            };
            String text = switch (e.code) {
                case "premium_only" -> Lang.t("Ця можливість помічника — для преміуму. Оформити підписку можна у вкладці «Профіль».");
                case "ai_limit" -> Lang.t("Безкоштовні запити до помічника на сьогодні вичерпано. Преміум знімає це обмеження.");
                default -> message(e);
            };
            throw new TclAi.AiError(kind, text);
        }
    }

    /** {@code true} while the premium window on the account is open. */
    public boolean premium() {
        // Compared with the clock on every call, so the window closes on time even without a sync.
        return signedIn() && link.premiumUntil > System.currentTimeMillis();
    }

    /** When the premium window closes, in millis - {@code 0} when there is none. */
    public long premiumUntil() { return premium() ? link.premiumUntil : 0; }

    public String siteUrl() { return link.siteUrl == null ? "" : link.siteUrl; }

    /**
     * {@code true} when the saved account still has premium - read straight
     * from the cloud-link file, without touching the network.
     */
    public static boolean premiumOnDisk(Settings settings) {
        if (!CloudConfig.configured() || !ProfileId.valid(settings.profileId)) return false;
        CloudLink saved = CloudLink.load();
        return saved.linked() && saved.premiumUntil > System.currentTimeMillis();
    }

    public long lastSync() { return link.lastSync; }

    public boolean busy() { return busy; }

    /** Why the last exchange failed - in plain words. Empty when there is no problem. */
    public String lastError() { return lastError; }

    /** Codes are not case-sensitive (the collection is keyed in upper case). */
    public Cloud.Presence presenceOf(String nick) {
        // A null nick has no presence.
        return nick == null ? null : presence.get(nick.toUpperCase(Locale.ROOT));
    }

    // --- lifecycle -----------------------------------------------------------

    /** Listeners are called after every change of the state above. */
    public void onChange(Runnable listener) { listeners.add(listener); }

    private void changed() {
        for (Runnable listener : listeners) {
            // One failing listener does not keep the rest from running.
            try { listener.run(); } catch (RuntimeException e) { System.err.println(e); }
        }
    }

    public void start() {
        if (!configured()) return;
        // First tick after 3 s, then 60 s after each tick ends. This sets the resolution for both
        // presence and the 3-minute sync check.
        worker.scheduleWithFixedDelay(this::tick, 3, 60, TimeUnit.SECONDS);
    }

    public void shutdown() {
        if (signedIn()) {
            //one last word to the panel that this device went offline
            Future<?> last = worker.submit(() -> {
                try { Cloud.presence(link, "offline", "", "", "", 0); }
                catch (IOException ignored) { }
            });
            try {
                // Waits at most 2 s for the offline beat, so exiting never hangs on the network.
                last.get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) { /* exiting anyway */ }
        }
        // Interrupts the running task and drops anything still queued.
        worker.shutdownNow();
    }

    /** Schedules a full exchange on the worker. */
    public void requestSync() {
        if (!signedIn()) return;
        worker.execute(() -> syncNow(true));
    }

    // --- presence --------------------------------------------------------------

    /**
     * Call this when a game starts. May be called for several games at
     * once - presence shows the last one started.
     */
    public void gameStarted(String version, String loader, String build) {
        gamesRunning++;
        playingVersion = version == null ? "" : version;
        playingLoader = loader == null ? "" : loader;
        playingBuild = build == null ? "" : build;
        playingSince = System.currentTimeMillis();
        if (signedIn()) worker.execute(() -> sendPresence(true));
    }

    public void gameStopped() {
        // Clamped at 0 so an extra stop never drives the count negative.
        gamesRunning = Math.max(0, gamesRunning - 1);
        if (!signedIn()) return;
        worker.execute(() -> {
            //with games still running this is simply playing on
            sendPresence(true);
            syncNow(true);
        });
    }

    private void tick() {
        if (!signedIn()) return;
        sendPresence(false);
        // lastSync moves only after a full successful pass, so after a failure the pass is tried
        // again on every tick, about once a minute.
        if (System.currentTimeMillis() - link.lastSync >= SYNC_EVERY) {
            syncNow(false);
        }
    }

    /** The heart's beat is sent on its own cadence - see {@link #ONLINE_EVERY} and {@link #PLAYING_EVERY}. */
    private void sendPresence(boolean force) {
        String state = gamesRunning > 0 ? "playing" : "online";
        long now = System.currentTimeMillis();
        long gap = "playing".equals(state) ? PLAYING_EVERY : ONLINE_EVERY;
        // Skips the beat unless forced, the state changed, or the gap has nearly passed. The 5 s
        // slack lets a tick that lands a little early still count: with PLAYING_EVERY a beat sent
        // at 0 s goes out again on the tick near 60 s, since anything from 55 s counts.
        if (!force && state.equals(lastPresenceState) && now - lastPresenceAt < gap - 5_000) return;

        try {
            if ("playing".equals(state)) {
                Cloud.presence(link, state, playingVersion, playingLoader, playingBuild, playingSince);
            } else {
                Cloud.presence(link, state, "", "", "", 0);
            }
            lastPresenceAt = now;
            lastPresenceState = state;
        } catch (IOException e) {
            fail(e);
        }
    }

    // --- the full exchange ----------------------------------------------------

    private void syncNow(boolean towardUi) {
        if (!signedIn()) return;
        busy = true;
        if (towardUi) changed();
        try {
            // Pushes go before the pull. Any IOException from here to the save skips the remaining
            // steps and leaves lastSync unchanged.
            pushProfile();
            pushSessions();

            Cloud.Snapshot snapshot = Cloud.sync(link);
            applyProfile(snapshot.user());
            applyPremium(snapshot);
            applyFriends(snapshot);
            // Its own failures are caught inside, so statistics never fail the pass.
            pushGameStats();

            link.lastSync = System.currentTimeMillis();
            link.save();
            lastError = "";
        } catch (IOException e) {
            fail(e);
        } finally {
            busy = false;
            changed();
        }
    }

    // --- push: profile, sessions, statistics ------------------------------------

    private void pushProfile() throws IOException {
        // Settings are edited on the EDT, so the profile is serialised there.
        String current = onEdt(() -> Cloud.profile(settings).toString());
        if (current.equals(link.profileSent)) return;
        Cloud.pushProfile(link, settings);
        link.profileSent = current; //marked after the send - an exception means next time again
    }

    private void pushSessions() throws IOException {
        String owner = settings.profileId;
        List<Session> pending = new ArrayList<>();
        for (Session session : onEdt(() -> new ArrayList<>(sessions.all()))) {
            String sessionOwner = session.ownerCode() == null ? "" : session.ownerCode();
            // Only sessions strictly later than the mark go up. Another session with the same
            // start as the last one pushed is never sent. The owner compares without case, and a
            // null owner counts as "".
            if (owner.equalsIgnoreCase(sessionOwner) && session.start() > link.sessionsUpTo) {
                pending.add(session);
            }
        }
        // Ascending start order makes each batch's last element its newest. The mark then advances
        // batch by batch and is saved each time, so a failure part way resumes after the last
        // batch that went up. With 950 pending sessions, three requests carry 400, 400 and 150.
        pending.sort(Comparator.comparingLong(Session::start));
        for (int from = 0; from < pending.size(); from += BATCH) {
            List<Session> batch = pending.subList(from, Math.min(pending.size(), from + BATCH));
            Cloud.pushSessions(link, batch);
            // Math.max keeps the mark from moving backwards.
            link.sessionsUpTo = Math.max(link.sessionsUpTo, batch.get(batch.size() - 1).start());
            link.save();
        }
    }

    // --- pull: profile ------------------------------------------------------------

    private void applyProfile(Json user) {
        if (!user.exists()) return;
        String serverName = user.get("name").string("");
        long serverChanged = user.get("nameChanged").asLong(0);
        if (serverName.isBlank()) return;
        // The site's name wins only when it differs and its timestamp is strictly newer. With
        // equal timestamps the local name stays.
        if (!serverName.equals(settings.profileName) && serverChanged > settings.profileNameChanged) {
            SwingUtilities.invokeLater(() -> {
                settings.profileName = serverName;
                settings.profileNameChanged = serverChanged;
                settings.save();
                link.profileSent = Cloud.profile(settings).toString(); //not an echo - so it is not sent back
                changed();
            });
            log.accept(Lang.t("Ім'я профілю оновлено з кабінету: ") + serverName);
        }
    }

    // --- pull: premium ---------------------------------------------------------------

    private void applyPremium(Cloud.Snapshot snapshot) {
        //the AI counter is kept server-side
        Json ai = snapshot.user().get("ai");
        // A missing field keeps the previous count.
        aiUsed = ai.get("used").asInt(aiUsed);
        aiLimit = ai.get("limit").asInt(aiLimit);

        Json premium = snapshot.user().get("premium");
        // Read before premiumUntil is overwritten, so the two log lines below compare the old
        // window with the new one.
        boolean wasPremium = premium();
        // An inactive premium stores 0, which premium() reads as no window.
        link.premiumUntil = premium.get("active").asBool(false) ? premium.get("until").asLong(0) : 0;
        // A blank site address keeps the last known one.
        if (!snapshot.siteUrl().isBlank()) link.siteUrl = snapshot.siteUrl();
        if (premium() && !wasPremium) {
            log.accept(Lang.t("Преміум увімкнено — дякуємо за підтримку!"));
        } else if (!premium() && wasPremium) {
            log.accept(Lang.t("Підписка на преміум закінчилася."));
        }
    }

    // --- pull: friends, both ways ------------------------------------------------------

    private void applyFriends(Cloud.Snapshot snapshot) {
        String owner = settings.profileId;

        Map<String, Cloud.Presence> newPresence = new HashMap<>();
        Set<String> accepted = new HashSet<>();
        Set<String> alreadySentHere = new HashSet<>();
        for (Cloud.Person person : snapshot.outgoing()) {
            alreadySentHere.add(key(person.code()));
        }
        // Changes to friends and the inbox are collected here and run in one invokeLater after the
        // loop, so those stores are touched only on the EDT. The presence map is swapped on the
        // worker.
        List<Runnable> onEdt = new ArrayList<>();

        for (Cloud.Person person : snapshot.friends()) {
            accepted.add(key(person.code()));
            newPresence.put(key(person.code()), person.presence());
            //accepting on the site adds the friend on the launcher side too
            onEdt.add(() -> {
                if (!friends.has(owner, person.code())) {
                    friends.add(owner, new Friend(person.code(), person.name(), "", ""));
                    log.accept(Lang.t("Новий друг із кабінету: ") + title(person));
                }
                //any waiting notice about this request closes on its own
                for (Notice notice : inbox.of(owner)) {
                    if (notice.waiting() && "cloud".equals(notice.link)
                            && notice.code.equalsIgnoreCase(person.code())) {
                        inbox.answer(owner, notice, Notice.Answer.ACCEPTED);
                    }
                }
            });
        }

        // incoming requests - straight into the inbox
        for (Cloud.Person person : snapshot.incoming()) {
            onEdt.add(() -> {
                // One waiting request per sender, so repeated passes do not pile up duplicate
                // notices.
                if (inbox.hasWaitingRequest(owner, person.code())) return;
                Notice notice = Notice.request(person.code(), "",
                        Lang.t("Заявка в друзі"),
                        title(person) + Lang.t(" хоче додати вас у друзі. Прийняти можна тут або на сайті."));
                notice.link = "cloud";
                inbox.add(owner, notice);
            });
        }

        //one-way friendships the site has not heard of yet - a request goes to every one of them
        long now = System.currentTimeMillis();
        for (Friend friend : onEdt(() -> friends.of(owner))) {
            String code = key(friend.code);
            // Skips bad codes, our own code, current friends and requests already on the site.
            if (!ProfileId.valid(code) || code.equals(key(owner))
                    || accepted.contains(code) || alreadySentHere.contains(code)) continue;
            // Someone who has already asked us is answered through the inbox, not with a second
            // request from this side.
            if (snapshot.incoming().stream().anyMatch(request -> key(request.code()).equals(code))) continue;

            // A code marked at some moment is skipped for 24 h after it, then asked again.
            Long lastTry = link.noCabinet.get(code);
            if (lastTry != null && now - lastTry < NO_CABINET_RETRY) continue;

            try {
                String result = Cloud.requestFriend(link, friend.code);
                link.noCabinet.remove(code);
                if ("sent".equals(result)) {
                    log.accept(Lang.t("Заявку в друзі надіслано через кабінет: ") + friend.title());
                }
            } catch (Cloud.CloudException e) {
                // Only these two codes set the daily pause. For other failures, including the
                // IOException below, the request is tried again on the next pass.
                if ("no_user".equals(e.code)) {
                    //this person has no cabinet - ask again no earlier than tomorrow
                    link.noCabinet.put(code, now);
                } else if ("requests_closed".equals(e.code)) {
                    link.noCabinet.put(code, now);
                    log.accept(Lang.t("Не приймає заявок у друзі: ") + friend.title());
                } else if (!"self".equals(e.code) && !"bad_code".equals(e.code)) {
                    System.err.println(Lang.t("Заявку в друзі не надіслано: ") + e.getMessage());
                }
            } catch (IOException e) {
                System.err.println(Lang.t("Заявку в друзі не надіслано: ") + e.getMessage());
            }
        }

        // Replaced whole, as an immutable copy, so readers of the volatile field never see a
        // half-built map. Friends missing from this snapshot drop out of presence.
        presence = Map.copyOf(newPresence);
        if (!onEdt.isEmpty()) {
            SwingUtilities.invokeLater(() -> onEdt.forEach(Runnable::run));
        }
    }

    /** Statistics change slowly, so they are pushed a few times a day - not on every sync pass. */
    private void pushGameStats() {
        long now = System.currentTimeMillis();
        // gameStatsAt is set only after a successful send, so a failed send is tried again on the
        // next pass.
        if (now - link.gameStatsAt < GAME_STATS_EVERY) return;
        try {
            PlayerStats.Totals totals = PlayerStats.of(PlayerStats.gameDirs(settings,
                    profiles == null ? List.of() : profiles.all()));

            Json body = Json.object()
                    .put("playSeconds", totals.playSeconds())
                    .put("deaths", totals.deaths())
                    .put("mobKills", totals.mobKills())
                    .put("jumps", totals.jumps())
                    .put("damageTaken", totals.damageTaken())
                    .put("timesSlept", totals.timesSlept())
                    .put("walkedMetres", totals.walkedMetres())
                    .put("sprintedMetres", totals.sprintedMetres())
                    .put("boatMetres", totals.boatMetres())
                    .put("horseMetres", totals.horseMetres())
                    .put("flownMetres", totals.flownMetres())
                    .put("swumMetres", totals.swumMetres())
                    .put("minedTotal", totals.minedTotal())
                    .put("craftedTotal", totals.craftedTotal())
                    .put("advancementsDone", totals.advancementsDone())
                    .put("worlds", totals.worlds())
                    .put("topMined", counts(totals.topMined()))
                    .put("topKilled", counts(totals.topKilled()))
                    .put("killedBy", counts(totals.killedBy()));

            Cloud.gameStats(link, body);
            link.gameStatsAt = now;
        } catch (IOException | RuntimeException e) {
            //statistics are a bonus - the rest of the sync must survive a bad stats file
            System.err.println(Lang.t("Лічильники світів у кабінет не надіслано: ") + e.getMessage());
        }
    }

    private static Json counts(List<PlayerStats.Count> list) {
        Json array = Json.array();
        for (PlayerStats.Count count : list) {
            array.add(Json.object().put("id", count.id()).put("value", count.value()));
        }
        return array;
    }

    // --- account actions, called from a background thread ------------------------------

    /** The cabinet's reply to an e-mail code request. */
    public record CodeSent(long expires, long resendAt, String devCode) {}

    public CodeSent sendCode(String email) throws IOException {
        return onWorker(() -> {
            Json reply = Cloud.startEmail(email.trim(), Lang.current());
            return new CodeSent(reply.get("expires").asLong(0),
                    reply.get("resendAt").asLong(0),
                    reply.get("devCode").string(""));
        });
    }

    public void signIn(String email, String code) throws IOException {
        // Runs on the worker and reaches the EDT through onEdt, which uses invokeAndWait off the
        // EDT. If the caller sits on the EDT waiting for this future, the worker waits for the EDT
        // and neither moves, so this must be called from a background thread.
        onWorker(() -> {
            // Read through onEdt so the name is taken on the thread that edits settings.
            String currentName = onEdt(() -> settings.profileName);
            Json reply = Cloud.verifyEmail(email.trim(), code.trim(),
                    deviceLabel(), currentName);
            Json device = reply.get("device");
            Json user = reply.get("user");
            String newCode = user.get("code").string("");
            if (!ProfileId.valid(newCode)) {
                throw new IOException(Lang.t("Кабінет не видав номер профілю."));
            }

            // Cleared first so nothing from a previous account survives next to the new device id,
            // secret and code.
            link.forget();
            link.deviceId = device.get("id").string("");
            link.secret = device.get("secret").string("");
            link.code = newCode;
            link.linkedAt = System.currentTimeMillis();

            onEdt(() -> {
                //friends and inbox of the shared empty owner become this profile's data
                Set<String> localCodes = new LinkedHashSet<>(List.of(""));
                friends.reassign(localCodes, newCode);
                inbox.reassign(localCodes, newCode);
                settings.profileId = newCode;
                settings.profileEmail = user.get("email").string(email.trim());
                settings.profileName = user.get("name").string(settings.profileName);
                settings.profileNameChanged = user.get("nameChanged").asLong(0);
                settings.profileCreated = user.get("created").asLong(System.currentTimeMillis());
                settings.save();
                //the profile just taken from the site needs no push back
                link.profileSent = Cloud.profile(settings).toString();
                return null;
            });
            link.save();
            lastError = "";
            // A state that matches nothing makes the next tick send presence even inside the usual
            // gap.
            lastPresenceState = ""; //the new account is not known to the panel yet

            log.accept((reply.get("created").asBool(false) ? Lang.t("Профіль створено, ваш номер: ") : Lang.t("Ви увійшли в профіль ")) + newCode);
            changed();
            syncNow(true);
            return null;
        });
    }

    public void signOut() {
        //keep the device credentials so the cabinet can be told to forget this device
        CloudLink gone = new CloudLink();
        gone.deviceId = link.deviceId;
        gone.secret = link.secret;
        link.forget();
        link.save();
        presence = Map.of();
        lastError = "";
        settings.profileId = "";
        settings.profileEmail = "";
        settings.profileName = "";
        settings.profileCreated = 0;
        settings.save();
        changed();
        // Local sign-out is already done. The request to the cabinet runs afterwards and does not
        // hold it up.
        if (gone.linked()) worker.execute(() -> {
            try { Cloud.forget(gone); }
            catch (IOException e) {
                System.err.println(Lang.t("Кабінет не підтвердив вихід: ") + e.getMessage());
            }
        });
        log.accept(Lang.t("Ви вийшли з профілю."));
    }

    /** Address of the cabinet to open in the browser. */
    public String openUrl() throws IOException {
        return onWorker(() -> Cloud.openUrl(link));
    }

    /** Answering a request made in the inbox. */
    public void answerRequest(String fromCode, boolean accept) {
        if (!signedIn()) return;
        worker.execute(() -> {
            try {
                Cloud.answerFriend(link, fromCode, accept);
            } catch (IOException e) {
                fail(e);
            }
            syncNow(true);
        });
    }

    /** A local friend was added - the other side finds out on the next sync. */
    public void friendAdded(String code) {
        if (!signedIn()) return;
        link.noCabinet.remove(key(code));
        requestSync();
    }

    /** Removing a local friend is bilateral - on the site as well. */
    public void friendRemoved(String code) {
        if (!signedIn()) return;
        worker.execute(() -> {
            try {
                Cloud.removeFriend(link, code);
            } catch (Cloud.CloudException e) {
                if (!"no_user".equals(e.code)) fail(e);
            } catch (IOException e) {
                fail(e);
            }
            syncNow(true);
        });
    }

    // --- helpers ---------------------------------------------------------------------------

    private <T> T onWorker(Callable<T> action) throws IOException {
        // A shut-down executor would reject the task, so that case gets a readable IOException
        // instead.
        if (worker.isShutdown()) throw new IOException(Lang.t("Лаунчер закривається."));
        try {
            return worker.submit(action).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            // Unwraps the worker's failure, so callers see the original IOException, including the
            // CloudException codes checkAi maps.
            if (e.getCause() instanceof IOException io) throw io;
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new IOException(e.getCause());
        }
    }

    private static <T> T onEdt(Supplier<T> action) {
        // Already on the EDT, the action runs directly. invokeAndWait may not be called from the
        // EDT itself.
        if (SwingUtilities.isEventDispatchThread()) return action.get();
        Object[] box = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> box[0] = action.get());
        } catch (InterruptedException e) {
            // After an interrupt the box is still empty, so the caller gets null.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        @SuppressWarnings("unchecked")
        T result = (T) box[0];
        return result;
    }

    private void fail(IOException e) {
        if (e instanceof Cloud.CloudException cloudError && cloudError.revoked()) {
            //the session was ended on the site - log out, exactly like logging out here
            SwingUtilities.invokeLater(() -> {
                // A sign-out or an earlier revoked failure may already have cleared the link. This
                // check keeps the logout from running twice.
                if (!link.linked()) return; //someone has just beaten this thread to it
                link.forget();
                link.save();
                presence = Map.of();
                settings.profileId = "";
                settings.profileEmail = "";
                settings.save();
                lastError = Lang.t("Вхід скасовано на сайті — увійдіть поштою ще раз.");
                log.accept(lastError);
                changed();
            });
        } else {
            lastError = message(e);
            changed();
        }
    }

    /** A failure in plain words for the user. */
    public static String message(IOException e) {
        if (e instanceof Cloud.CloudException cloudError) {
            return switch (cloudError.code) {
                case "bad_email" -> Lang.t("Це не схоже на адресу пошти — перевірте, чи є @ і крапка.");
                case "too_soon" -> Lang.t("Лист уже надіслано — новий можна попросити за хвилину.");
                case "too_many" -> Lang.t("Забагато спроб. Спробуйте трохи згодом.");
                case "mail_failed" -> Lang.t("Лист не вдалося надіслати — спробуйте ще раз пізніше.");
                case "mail_not_configured" -> Lang.t("На сервері кабінету не налаштовано надсилання листів.");
                case "bad_code" -> Lang.t("Впишіть шість цифр із листа.");
                case "wrong_code" -> Lang.t("Код не підходить — перевірте цифри в листі.");
                case "no_code" -> Lang.t("Спершу попросіть код — натисніть «Надіслати код».");
                case "expired" -> Lang.t("Код прострочено — попросіть новий.");
                case "too_many_attempts" -> Lang.t("Забагато неправильних кодів — попросіть новий.");
                case "requests_closed" -> Lang.t("Ця людина не приймає заявок у друзі.");
                case "not_configured" -> cloudError.getMessage(); //already plain
                // Status 0 or 5xx gets a generic "unavailable" text. Other 4xx replies show the
                // server's own message.
                default -> cloudError.status < 500 && cloudError.status != 0
                        ? cloudError.getMessage()
                        : Lang.t("Кабінет зараз недоступний — спробуйте пізніше.");
            };
        }
        return Lang.t("Немає зв'язку з кабінетом: ") + (e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private static String deviceLabel() {
        String host = System.getenv("COMPUTERNAME");
        if (host == null || host.isBlank()) host = System.getenv("HOSTNAME");
        String os = System.getProperty("os.name", "");
        return host != null && !host.isBlank() ? host + " · " + os : os;
    }

    private static String key(String code) {
        // Trimmed upper case, so codes match regardless of case and spacing. A null code gives "".
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    private static String title(Cloud.Person person) {
        return person.name().isBlank() ? person.code() : person.name() + " (" + person.code() + ")";
    }
}
