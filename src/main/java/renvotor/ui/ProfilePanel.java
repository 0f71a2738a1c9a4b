/*
 * Builds the Profile tab as one body holding three faces switched by a CardLayout: a two-step
 * email-and-code sign-in, the signed-in profile with premium and name sections, and a note shown
 * when the cloud is absent or not configured. refresh() picks the face from the cloud's state and
 * fills the profile labels from settings, sessions and cloud; it runs at construction, on each
 * cloud change notification and after the actions. Network calls go through background(), which
 * lets one call run at a time on a daemon thread, guarded by the working flag, and hands results
 * and errors back to the event thread with Ui.later. The sign-in step is held in sentTo, resendAt
 * and a one-second timer, while name changes are throttled to one per seven days by a timestamp
 * kept in settings.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.util.Lang;
import renvotor.util.OS;

/** The Profile tab.
 *
 *  Not signed in it shows a sign-in card; signed in it shows the profile card with
 *  an avatar, number, email and play time, a premium card and a name card. A build
 *  without a cabinet address shows a note that sign-in is unavailable.
 *
 *  The avatar is a gradient tile carrying the first letter of the profile's name,
 *  the same picture for the same name. */
public final class ProfilePanel extends JComponent {

	/** A name can be changed once a week. */
	private static final long NAME_COOLDOWN = 7L * 24 * 3600 * 1000L;

	/**
	 * Source of the profile's name, email, number, creation time and name-change stamp; saveName
	 * writes into it and saves it.
	 */
	private final Settings settings;
	/**
	 * Queried per owner to sum the play time shown on the profile card.
	 */
	private final Sessions sessions;
	/**
	 * May be null; refresh then shows only the unavailable face.
	 */
	private final CloudSync cloud;
	/**
	 * Receives user-facing messages: the copied number, saved profile and background errors.
	 */
	private final Consumer<String> log;

	/** Three faces of one body: sign-in, profile, or unavailable. */
	private final CardLayout cards = new CardLayout();
	/**
	 * The faces are registered under signin, profile and unavailable, the same names refresh
	 * passes to cards.show.
	 */
	private final JPanel body = new JPanel(cards);

	private final Ui.Field emailField = new Ui.Field("you@example.com", 24);
	/** The six-digit code from the letter; a dev build fills it in itself. */
	private final Ui.Field codeField = new Ui.Field("123456", 8);
	/**
	 * These buttons start with no action; signInCard attaches them, and setOn toggles them as
	 * calls start and finish.
	 */
	private final Ui.Btn sendButton = new Ui.Btn(Lang.t("Надіслати код"), Ui.Kind.PRIMARY, null);
	private final Ui.Btn signInButton = new Ui.Btn(Lang.t("Увійти"), Ui.Kind.PRIMARY, null);
	private final Ui.Btn resendButton = new Ui.Btn(Lang.t("Надіслати ще раз"), Ui.Kind.GHOST, null);
	private final Ui.Btn otherEmailButton = new Ui.Btn(Lang.t("Інша пошта"), Ui.Kind.GHOST, null);
	private final JPanel codeStep = new JPanel();
	private final JLabel signInStatus = new JLabel(" ");
	private final JLabel signInError = new JLabel(" ");

	/** Ticks the “resend again in …” countdown down once a second. */
	private final Timer resendTimer = new Timer(1000, e -> refreshResend());
	/** Where the code went; empty means we are still asking for the address. */
	private String sentTo = "";
	/**
	 * Epoch milliseconds, taken from the cloud's reply, after which the resend button turns back
	 * on.
	 */
	private long resendAt;
	/**
	 * True from the moment background() starts a call until its result lands on the event thread;
	 * it drops a second call and dims the buttons.
	 */
	private boolean working;

	private final Avatar avatar = new Avatar();
	private final JLabel title = new JLabel();
	private final JLabel numberLabel = new JLabel();
	private final JLabel subtitle = new JLabel();
	private final JLabel playtime = new JLabel();
	/**
	 * Shows the cloud's last error in the danger colour, or the sync state.
	 */
	private final JLabel syncLabel = new JLabel(" ");

	private final Ui.Field nameField = new Ui.Field(Lang.t("як вас звати"), 20);
	private final JLabel nameHint = new JLabel(" ");
	/**
	 * Its action is attached in profileCard.
	 */
	private final Ui.Btn openButton = new Ui.Btn(Lang.t("Відкрити кабінет"), Ui.Kind.PRIMARY, null);

	public ProfilePanel(Settings settings, Sessions sessions, CloudSync cloud, Consumer<String> log) {
		this.settings = settings;
		this.sessions = sessions;
		this.cloud = cloud;
		this.log = log;

		setOpaque(false);
		setLayout(new BorderLayout(0, 14));

		JLabel header = new JLabel(Lang.t("Профіль"));
		header.setFont(Theme.H2);
		header.setForeground(Theme.TEXT);
		add(header, BorderLayout.NORTH);

		body.setOpaque(false);
		// Each face is pinned to the top of the scrolling page.
		body.add(column(signInCard()), "signin");
		body.add(column(profileCard(), Box.createVerticalStrut(12), premiumCard(), Box.createVerticalStrut(12), nameCard()), "profile");
		body.add(column(unavailableCard()), "unavailable");
		add(Ui.scroll(wrapTop(body)), BorderLayout.CENTER);

		// Any change reported by the cloud redraws the panel on the EDT.
		if (cloud != null)
			cloud.onChange(() -> Ui.later(this::refresh));
		// Chooses the first visible face; without this call the CardLayout would show the first
		// one added, the sign-in face.
		refresh();
	}

	// ---- sign in -----------------------------------------------------------

	/** Two-step sign-in: the address first, then the code from the letter. */
	private JComponent signInCard() {
		Ui.Card card = card(Lang.t("Вхід у профіль"));
		card.add(text(
				Lang.t("Увійдіть поштою: надішлемо лист із кодом, пароль не потрібен. Після першого ")
						+ Lang.t("входу профіль отримає свій номер — за ним вас знаходять друзі, а статистика й друзі ")
						+ Lang.t("стануть доступні й на сайті."),
				Theme.TEXT_SOFT, Theme.BODY));
		card.add(Box.createVerticalStrut(14));

		// Step one — the address. Its send button hides once a code has been sent.
		JPanel emailRow = row();
		emailRow.add(label(Lang.t("Пошта")));
		emailRow.add(Box.createHorizontalStrut(10));
		// The width cap keeps the address field from taking all the row's width in the X-axis
		// BoxLayout.
		emailField.setMaximumSize(new java.awt.Dimension(320, 38));
		emailRow.add(emailField);
		emailRow.add(Box.createHorizontalStrut(8));
		sendButton.fixed(180, 38).font(Theme.SMALL_B);
		sendButton.setAction(() -> sendCode(emailField.getText()));
		emailRow.add(sendButton);
		emailRow.add(Box.createHorizontalGlue());
		card.add(emailRow);
		// Enter in the field starts the same sendCode call as the button.
		emailField.addActionListener(e -> sendCode(emailField.getText()));

		// Step two — the code from the letter, with its own resend and change-address actions.
		codeStep.setOpaque(false);
		codeStep.setLayout(new BoxLayout(codeStep, BoxLayout.Y_AXIS));
		codeStep.setAlignmentX(LEFT_ALIGNMENT);
		codeStep.add(Box.createVerticalStrut(12));
		JPanel codeRow = row();
		codeRow.add(label(Lang.t("Код із листа")));
		codeRow.add(Box.createHorizontalStrut(10));
		codeField.setMaximumSize(new java.awt.Dimension(140, 38));
		// Monospace at heading size so the six digits line up.
		codeField.setFont(Theme.MONO.deriveFont(Theme.H3.getSize2D()));
		codeRow.add(codeField);
		codeRow.add(Box.createHorizontalStrut(8));
		signInButton.fixed(140, 38).font(Theme.SMALL_B);
		signInButton.setAction(this::signIn);
		codeRow.add(signInButton);
		codeRow.add(Box.createHorizontalStrut(8));
		resendButton.fixed(210, 38).font(Theme.SMALL_B);
		// Resends to the stored address, not to whatever the email field now holds.
		resendButton.setAction(() -> sendCode(sentTo));
		codeRow.add(resendButton);
		otherEmailButton.fixed(140, 38).font(Theme.SMALL_B);
		otherEmailButton.setAction(this::changeEmail);
		codeRow.add(otherEmailButton);
		codeRow.add(Box.createHorizontalGlue());
		codeStep.add(codeRow);
		// Enter in the code field submits, like the sign-in button.
		codeField.addActionListener(e -> signIn());
		card.add(codeStep);

		card.add(Box.createVerticalStrut(10));
		// Where the code went, then any error below it.
		signInStatus.setFont(Theme.SMALL);
		signInStatus.setForeground(Theme.TEXT_DIM);
		signInStatus.setAlignmentX(LEFT_ALIGNMENT);
		card.add(signInStatus);
		signInError.setFont(Theme.SMALL);
		signInError.setForeground(Theme.DANGER);
		signInError.setAlignmentX(LEFT_ALIGNMENT);
		card.add(signInError);
		return card;
	}

	/**
	 * Trims the address and refuses an empty one without touching the network. The cloud call runs
	 * through background(), so it is dropped while another call runs. The switch to the code step
	 * sits after the call inside the task, so it happens only when sendCode returns without
	 * throwing; on failure the address step stays and the error shows.
	 */
	private void sendCode(String email) {
		String address = email == null ? "" : email.trim();
		if (address.isEmpty()) {
			signInError.setText(Lang.t("Впишіть пошту."));
			return;
		}
		background(() -> {
			CloudSync.CodeSent sent = cloud.sendCode(address);
			Ui.later(() -> {
				sentTo = address;
				resendAt = sent.resendAt();
				// A dev code fills the field so the user only presses sign-in; a blank one empties
				// the field of any earlier code.
				codeField.setText(sent.devCode());
				signInStatus.setText(sent.devCode().isBlank()
						? Lang.t("Лист із кодом надіслано на ") + address + Lang.t(". Код дійсний 10 хвилин — перевірте й «Спам».")
						: Lang.t("Режим розробки: лист не надсилається, код підставлено сам."));
				// The timer drives the countdown; refreshResend stops it once the wait is over, so
				// each send must start it again.
				resendTimer.start();
				refreshSignIn();
				codeField.requestFocusInWindow();
			});
		});
	}

	private void signIn() {
		// Every non-digit is dropped first, so 123 456 or 123-456 both become 123456; anything but
		// six digits is refused before the network.
		String code = codeField.getText().replaceAll("\\D", "");
		if (code.length() != 6) {
			signInError.setText(Lang.t("Впишіть шість цифр із листа."));
			return;
		}
		background(() -> {
			cloud.signIn(sentTo, code);
			Ui.later(() -> {
				// Reached only when signIn does not throw; on failure sentTo is kept so the user
				// can retry or resend.
				sentTo = "";
				codeField.setText("");
				signInStatus.setText(" ");
				resendTimer.stop();
				refresh();
			});
		});
	}

	/**
	 * Returns to the address step on the event thread with no cloud call; the email field keeps
	 * its text for editing.
	 */
	private void changeEmail() {
		sentTo = "";
		codeField.setText("");
		signInStatus.setText(" ");
		signInError.setText(" ");
		resendTimer.stop();
		refreshSignIn();
		emailField.requestFocusInWindow();
	}

	/** Shows the seconds left before another code may be sent. */
	private void refreshResend() {
		// Remaining milliseconds are rounded up to whole seconds: 1500 ms shows 2 and 1 ms shows
		// 1, so 0 never shows while the wait lasts.
		long left = resendAt - System.currentTimeMillis();
		if (left > 0) {
			resendButton.setText(Lang.t("Надіслати ще раз") + " · " + (left + 999) / 1000);
			resendButton.setOn(false);
		} else {
			resendButton.setText(Lang.t("Надіслати ще раз"));
			// Past the wait the button turns on only while no call runs.
			resendButton.setOn(!working);
			resendTimer.stop();
		}
	}

	/** Puts the sign-in card in its current step and wakes the buttons. */
	private void refreshSignIn() {
		// A blank sentTo means the address step: code row hidden, send button visible and the
		// email field editable unless a call runs.
		boolean sent = !sentTo.isBlank();
		codeStep.setVisible(sent);
		emailField.setEnabled(!sent && !working);
		sendButton.setVisible(!sent);
		sendButton.setOn(!working);
		signInButton.setOn(!working);
		otherEmailButton.setOn(!working);
		refreshResend();
		// Showing or hiding the code step and send button changes the layout, so revalidate runs
		// before repaint.
		revalidate();
		repaint();
	}

	// ---- profile -----------------------------------------------------------

	private JComponent profileCard() {
		// A null heading gives a card with no title row; the card is switched to X-axis to put the
		// avatar beside the info.
		Ui.Card card = card(null);
		card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
		// The height cap stops the column's BoxLayout from stretching this card.
		card.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 200));

		// Both children are top-aligned so the avatar sits level with the title in the X-axis
		// layout.
		avatar.setAlignmentY(TOP_ALIGNMENT);
		card.add(avatar);
		card.add(Box.createHorizontalStrut(18));

		JPanel info = new JPanel();
		info.setOpaque(false);
		info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
		info.setAlignmentY(TOP_ALIGNMENT);

		title.setFont(Theme.H2);
		title.setForeground(Theme.TEXT);
		numberLabel.setFont(Theme.MONO.deriveFont(Theme.H3.getSize2D()));
		numberLabel.setForeground(Theme.ACCENT);
		subtitle.setFont(Theme.SMALL);
		subtitle.setForeground(Theme.TEXT_DIM);
		playtime.setFont(Theme.BODY);
		playtime.setForeground(Theme.TEXT_SOFT);
		syncLabel.setFont(Theme.SMALL);
		syncLabel.setForeground(Theme.TEXT_DIM);

		for (JComponent c : new JComponent[] {title, numberLabel, subtitle, playtime, syncLabel})
			c.setAlignmentX(LEFT_ALIGNMENT);

		info.add(title);
		info.add(Box.createVerticalStrut(4));
		info.add(numberLabel);
		info.add(Box.createVerticalStrut(4));
		info.add(subtitle);
		info.add(Box.createVerticalStrut(8));
		info.add(playtime);
		info.add(Box.createVerticalStrut(12));

		JPanel actions = row();
		openButton.fixed(200, 38).font(Theme.SMALL_B);
		openButton.setAction(this::openCabinet);
		actions.add(openButton);
		actions.add(Box.createHorizontalStrut(8));
		// Reads settings.profileId at click time, so the copied number follows sign-in changes.
		Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати номер"), Ui.Kind.SOFT, () -> {
			OS.copyToClipboard(settings.profileId);
			log.accept(Lang.t("Номер профілю скопійовано: ") + settings.profileId);
		});
		copy.fixed(180, 38).font(Theme.SMALL_B);
		actions.add(copy);
		actions.add(Box.createHorizontalStrut(8));
		Ui.Btn out = new Ui.Btn(Lang.t("Вийти"), Ui.Kind.GHOST, this::signOut);
		out.fixed(120, 38).font(Theme.SMALL_B);
		actions.add(out);
		actions.add(Box.createHorizontalGlue());
		info.add(actions);
		info.add(Box.createVerticalStrut(8));
		info.add(syncLabel);

		card.add(info);
		card.add(Box.createHorizontalGlue());
		return card;
	}

	/** The premium standing and the button leading to the site to subscribe. */
	private final JLabel premiumState = new JLabel(" ");
	private final Ui.Btn premiumButton = new Ui.Btn(Lang.t("Оформити преміум"), Ui.Kind.SOFT, null);

	private JComponent premiumCard() {
		Ui.Card card = card(Lang.t("Преміум"));
		card.add(text(
				Lang.t("Усі можливості ШІ-помічника без денних обмежень і 12 ексклюзивних тем оформлення. ")
						+ Lang.t("Без преміуму безкоштовні лише чат і розбір падінь — десять запитів на день. ")
						+ Lang.t("Підписка оформлюється на сайті лаунчера через Ko-fi — платіть з тієї самої пошти, що й у профілі."),
				Theme.TEXT_SOFT, Theme.BODY));
		card.add(Box.createVerticalStrut(12));

		JPanel row = row();
		premiumState.setFont(Theme.BODY_B);
		premiumState.setForeground(Theme.TEXT);
		row.add(premiumState);
		row.add(Box.createHorizontalStrut(12));
		premiumButton.fixed(220, 38).font(Theme.SMALL_B);
		premiumButton.setAction(() -> {
			// A null cloud or a blank site address makes the click do nothing; otherwise it opens
			// the support section of the site's index page.
			String site = cloud == null ? "" : cloud.siteUrl();
			if (!site.isBlank()) OS.openBrowser(site + "/index.html#support");
		});
		row.add(premiumButton);
		row.add(Box.createHorizontalGlue());
		card.add(row);
		return card;
	}

	/** Shows until when premium runs, if at all; the button hides without a site. */
	private void refreshPremium() {
		// Called only from refresh after the configured and signed-in checks, so cloud is non-null
		// here. A positive value is epoch milliseconds shown as a date in the system zone; zero or
		// less reads as no premium.
		long until = cloud.premiumUntil();
		if (until > 0) {
			premiumState.setText(Lang.t("Преміум діє до ")
					+ java.time.Instant.ofEpochMilli(until).atZone(ZoneId.systemDefault()).toLocalDate());
			premiumState.setForeground(Theme.ACCENT);
			premiumButton.setText(Lang.t("Керувати підпискою"));
		} else {
			premiumState.setText(Lang.t("Преміуму немає"));
			premiumState.setForeground(Theme.TEXT_SOFT);
			premiumButton.setText(Lang.t("Оформити преміум"));
		}
		premiumButton.setVisible(!cloud.siteUrl().isBlank());
	}

	/** The display name, changeable once a week. */
	private JComponent nameCard() {
		Ui.Card card = card(Lang.t("Ім'я"));
		JPanel row = row();
		// Width cap so the field leaves room for the save button.
		nameField.setMaximumSize(new java.awt.Dimension(300, 38));
		row.add(nameField);
		row.add(Box.createHorizontalStrut(8));
		Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.SOFT, this::saveName);
		save.fixed(150, 38).font(Theme.SMALL_B);
		row.add(save);
		row.add(Box.createHorizontalGlue());
		card.add(row);
		nameField.addActionListener(e -> saveName());

		card.add(Box.createVerticalStrut(8));
		nameHint.setFont(Theme.SMALL);
		nameHint.setForeground(Theme.TEXT_DIM);
		nameHint.setAlignmentX(LEFT_ALIGNMENT);
		card.add(nameHint);

		card.add(Box.createVerticalStrut(10));
		card.add(text(Lang.t("Статистика, друзі й статус «у грі» синхронізуються з кабінетом на сайті. ")
				+ Lang.t("Пошту бачите лише ви; друзі бачать ім'я, номер і статус."), Theme.TEXT_DIM, Theme.SMALL));
		return card;
	}

	/** Saves a new name unless the weekly cooldown is still running. */
	private void saveName() {
		// Empty input or the unchanged name returns silently. A stamp of zero means never changed,
		// so the first change goes through at once. Otherwise the cooldown is 604,800,000 ms minus
		// the time since the stamp; a change made two days ago leaves about 432,000,000 ms, which
		// leftText prints as 5 days, and the field reverts to the stored name.
		String next = nameField.getText().trim();
		if (next.isEmpty() || next.equals(settings.profileName)) return;

		long now = System.currentTimeMillis();
		long left = NAME_COOLDOWN - (now - settings.profileNameChanged);
		if (settings.profileNameChanged > 0 && left > 0) {
			nameField.setText(settings.profileName);
			nameHint.setForeground(Theme.DANGER);
			nameHint.setText(Lang.t("Ім'я можна змінити через ") + leftText(left));
			return;
		}
		// The name and stamp are saved locally before the cloud is asked to sync.
		settings.profileName = next;
		settings.profileNameChanged = now;
		settings.save();
		log.accept(Lang.t("Профіль збережено."));
		cloud.requestSync();
		refresh();
	}

	// ---- actions -----------------------------------------------------------

	/** Asks the cloud for the cabinet link and opens it in the browser. */
	private void openCabinet() {
		// Runs through background(), so it is ignored while another call runs, and a blank address
		// reaches the error labels and the log as an IOException message.
		background(() -> {
			String url = cloud.openUrl();
			if (url.isBlank())
				throw new java.io.IOException(Lang.t("У кабінеті не задано адресу сайту."));
			OS.openBrowser(url);
		});
	}

	private void signOut() {
		// Cancelling the dialog leaves everything as it was.
		if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Вийти з профілю?"),
				Lang.t("Лаунчер перестане синхронізуватися з кабінетом.\n")
						+ Lang.t("Статистика й друзі лишаться на цьому комп'ютері й повернуться, "
								+ "коли ви ввійдете тією самою поштою."),
				Lang.t("Вийти")))
			return;
		cloud.signOut();
		// The address of the account that just left stays in the fields otherwise.
		emailField.setText("");
		refresh();
	}

	// ---- layout ------------------------------------------------------------

	private JComponent unavailableCard() {
		Ui.Card card = card(Lang.t("Вхід у профіль"));
		card.add(text(Lang.t("У цій збірці лаунчера вхід у профіль недоступний: не задано адресу кабінету. ")
				+ Lang.t("Грати це не заважає — профіль потрібен лише для друзів і статистики на сайті."),
				Theme.TEXT_SOFT, Theme.BODY));
		return card;
	}

	// ---- refresh -----------------------------------------------------------

	private void refresh() {
		// Configuration is checked first, then sign-in state; only a signed-in profile reaches the
		// label filling below.
		if (cloud == null || !cloud.configured()) {
			cards.show(body, "unavailable");
			return;
		}
		if (!cloud.signedIn()) {
			cards.show(body, "signin");
			refreshSignIn();
			return;
		}
		cards.show(body, "profile");

		// Without a name the email stands as the title.
		String label = settings.profileName.isBlank() ? settings.profileEmail : settings.profileName;
		title.setText(label);
		avatar.set(label);
		numberLabel.setText(settings.profileId);
		// Email first, then the creation date as a local date, and only when the creation time is
		// positive.
		StringBuilder sub = new StringBuilder(settings.profileEmail);
		if (settings.profileCreated > 0)
			sub.append("   ·   ").append(Lang.t("профіль створено ")).append(
					java.time.Instant.ofEpochMilli(settings.profileCreated).atZone(ZoneId.systemDefault()).toLocalDate());
		subtitle.setText(sub.toString());
		playtime.setText(playtimeText());
		refreshPremium();

		// Don't stomp on what someone is in the middle of typing.
		if (!nameField.hasFocus())
			nameField.setText(settings.profileName);
		// Same cooldown arithmetic as saveName; the hint is reset to the dim colour, replacing a
		// red refusal from an earlier save.
		long left = NAME_COOLDOWN - (System.currentTimeMillis() - settings.profileNameChanged);
		nameHint.setForeground(Theme.TEXT_DIM);
		nameHint.setText(settings.profileNameChanged > 0 && left > 0
				? Lang.t("Ім'я можна змінити через ") + leftText(left)
				: Lang.t("Ім'я можна міняти раз на 7 днів."));

		// A cloud error takes precedence over status; otherwise busy shows syncing, a stamp of
		// zero or less shows never synced, and anything else shows the sync time.
		if (!cloud.lastError().isBlank()) {
			syncLabel.setForeground(Theme.DANGER);
			syncLabel.setText(cloud.lastError());
		} else {
			syncLabel.setForeground(Theme.TEXT_DIM);
			long lastSync = cloud.lastSync();
			syncLabel.setText(cloud.busy() ? Lang.t("синхронізуємо…") : lastSync <= 0 ? Lang.t("ще не синхронізовано") : Lang.t("синхронізовано ") + syncTime(lastSync));
		}
		openButton.setOn(!working);
	}

	/** Runs one cloud call at a time off the EDT and reports its error, if any. */
	private void background(CloudTask task) {
		// Called on the event thread; the flag is set there and cleared only inside Ui.later, so
		// two calls never overlap, and a call made while busy is dropped, not queued.
		if (working) return;
		working = true;
		signInError.setText(" ");
		refreshSignIn();
		refresh();
		// Refreshing before the thread starts dims the buttons through the working flag.
		Thread t = new Thread(() -> {
			String error = "";
			try {
				task.run();
			} catch (java.io.IOException e) {
				// IOException text comes from CloudSync.message; other runtime errors show their
				// own message.
				error = CloudSync.message(e);
			} catch (RuntimeException e) {
				error = String.valueOf(e.getMessage());
			}
			String done = error;
			// Clearing the flag and redrawing happen back on the event thread, after the error, if
			// any, is placed in both labels and the log.
			Ui.later(() -> {
				working = false;
				if (!done.isBlank()) {
					signInError.setText(done);
					syncLabel.setForeground(Theme.DANGER);
					syncLabel.setText(done);
					log.accept(done);
				}
				refreshSignIn();
				refresh();
			});
		}, "profile-cloud");
		// A daemon thread does not keep the JVM running on exit.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Like Runnable but allowed to throw IOException, which background() turns into an error
	 * message.
	 */
	private interface CloudTask {
		void run() throws java.io.IOException;
	}

	// ---- small builders ----------------------------------------------------

	private Ui.Card card(String heading) {
		// Vertical box with padding; a non-null heading adds a title row and a gap above the
		// content.
		Ui.Card card = new Ui.Card();
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
		card.setAlignmentX(LEFT_ALIGNMENT);
		if (heading != null) {
			JLabel head = new JLabel(heading);
			head.setFont(Theme.H3);
			head.setForeground(Theme.TEXT);
			head.setAlignmentX(LEFT_ALIGNMENT);
			card.add(head);
			card.add(Box.createVerticalStrut(10));
		}
		return card;
	}

	/** Pins stacked cards to the top so they never take the height the viewport offers. */
	private static JPanel column(java.awt.Component... parts) {
		JPanel col = new JPanel();
		col.setOpaque(false);
		col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
		for (java.awt.Component part : parts)
			col.add(part);
		return wrapTop(col);
	}

	/**
	 * In a BorderLayout's NORTH slot a component gets just its preferred height,
	 * so the content never stretches over the whole viewport. */
	private static JPanel wrapTop(JComponent inner) {
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(inner, BorderLayout.NORTH);
		return top;
	}

	/**
	 * Height capped at 42 to fit the 38-pixel fields and buttons, width unbounded, so BoxLayout
	 * stacks rows without stretching them.
	 */
	private static JPanel row() {
		JPanel row = new JPanel();
		row.setOpaque(false);
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setAlignmentX(LEFT_ALIGNMENT);
		row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 42));
		return row;
	}

	private static JLabel text(String content, java.awt.Color color, java.awt.Font font) {
		// Word-wrap instead of one endless line that the scroll pane clips away.
		JLabel label = new JLabel("<html><body style='width:640px'>" + content + "</body></html>");
		label.setFont(font);
		label.setForeground(color);
		label.setAlignmentX(LEFT_ALIGNMENT);
		return label;
	}

	private JLabel label(String s) {
		JLabel label = new JLabel(s);
		label.setFont(Theme.BODY);
		label.setForeground(Theme.TEXT_SOFT);
		// A fixed 110 by 22 size gives the email and code labels the same width, so their fields
		// line up.
		java.awt.Dimension size = new java.awt.Dimension(110, 22);
		label.setPreferredSize(size);
		label.setMinimumSize(size);
		label.setMaximumSize(size);
		return label;
	}

	@Override
	public void removeNotify() {
		// Stops the countdown timer when the panel leaves its window so it stops firing.
		resendTimer.stop();
		super.removeNotify();
	}

	// ---- formatting --------------------------------------------------------

	/** “6 год” or “1 дн. 18 год”, counted in whole hours rounded up. */
	private static String leftText(long millis) {
		// Adds 59 minutes before integer division: 5 h 10 min gives 6 h, 2 h 30 s gives 2 h, and
		// anything below one hour gives 1 h.
		long hours = Math.max(1, (millis + 3_540_000L) / 3_600_000L); // rounds up past the first minute, at least 1h
		long days = hours / 24;
		long restHours = hours % 24;
		if (days <= 0) return hours + Lang.t(" год");
		// Whole days drop the hour part: 48 h prints 2 days, 42 h prints 1 day 18 h.
		return restHours == 0 ? days + Lang.t(" дн.") : days + Lang.t(" дн. ") + restHours + Lang.t(" год");
	}

	/**
	 * The same local day prints the time after a prefix; any other day prints the ISO date and the
	 * time. Locale.ROOT keeps ASCII digits.
	 */
	private static String syncTime(long millis) {
		java.time.ZonedDateTime at = java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
		java.time.LocalDate today = LocalDate.now();
		String time = String.format(Locale.ROOT, "%02d:%02d", at.getHour(), at.getMinute());
		return at.toLocalDate().equals(today) ? Lang.t("о ") + time : at.toLocalDate() + " " + time;
	}

	private String playtimeText() {
		long seconds = 0;
		// Sessions of the current profile id are summed, negative durations counting as zero.
		for (Session s : sessions.forOwner(ProfileId.current(settings)))
			seconds += Math.max(0, s.seconds());
		// Under an hour shows whole minutes, 3599 s giving 59; from an hour on, hours to one
		// decimal, 5400 s giving 1.5, with Locale.ROOT forcing a dot.
		String span = seconds < 3600 ? (seconds / 60) + Lang.t(" хв") : String.format(Locale.ROOT, "%.1f", seconds / 3600.0) + Lang.t(" год");
		return "<html>" + Lang.t("Час у грі: <b>") + span + "</b></html>";
	}

	/** A gradient tile with the first letter — always the same picture for the same name. */
	private static final class Avatar extends JComponent {
		private String letter = "?";
		/**
		 * Degrees 0 to 359 on the colour wheel, set from the name's hash code.
		 */
		private int hue;

		Avatar() {
			setOpaque(false);
			java.awt.Dimension size = new java.awt.Dimension(88, 88);
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
		}

		void set(String name) {
			String s = name == null ? "" : name.trim();
			// The first character is upper-cased with Locale.ROOT so it does not depend on the
			// system locale.
			letter = s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase(Locale.ROOT);
			// The same name always wears the same colours.
			hue = Math.abs(s.hashCode()) % 360;
			repaint();
		}

		@Override
		protected void paintComponent(java.awt.Graphics g) {
			// Painting on a copy keeps hints, paint and font from leaking into the caller's
			// Graphics; it is disposed at the end.
			java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
			Theme.smooth(g2);
			int w = getWidth(), h = getHeight();
			// The tile is a square of the smaller side, with corners rounded to 32% of it.
			int d = Math.min(w, h);
			java.awt.Color top = java.awt.Color.getHSBColor(hue / 360f, 0.5f, 0.65f);
			// The bottom colour is 35 degrees further round and darker, wrapping past 360: hue 340
			// pairs with 15.
			java.awt.Color bottom = java.awt.Color.getHSBColor(((hue + 35) % 360) / 360f, 0.55f, 0.42f);
			g2.setPaint(new java.awt.GradientPaint(0, 0, top, d, d, bottom));
			g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, d, d, d * 0.32f, d * 0.32f));

			g2.setColor(new java.awt.Color(255, 255, 255, 235));
			g2.setFont(Theme.H1.deriveFont(d * 0.44f));
			java.awt.FontMetrics fm = g2.getFontMetrics();
			// Centres the letter: half the spare width on x, and a baseline at half the spare
			// height plus the ascent.
			g2.drawString(letter, (d - fm.stringWidth(letter)) / 2f, (d - fm.getHeight()) / 2f + fm.getAscent());
			g2.dispose();
		}
	}
}
