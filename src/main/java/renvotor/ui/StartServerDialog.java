/*
 * Shows a confirmation dialog before a server starts, explaining whether friends can reach it from
 * outside. show builds the text, a "don't ask again" toggle and a button bar, then starts a daemon
 * thread that calls StartAdvice.gather. The result is passed to fill through Ui.later, which
 * rewrites the status, fixes and howto labels created empty in show, and enables the router button
 * if a gateway is known. The choice lives in a one-element array set by the Start button and
 * returned after setVisible returns.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.server.ServerInstance;
import renvotor.core.server.StartAdvice;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Запрос запуска сервера с разъяснением, смогут ли друзья зайти извне
 * и что для этого сделать с роутером.
 */
final class StartServerDialog {

    private StartServerDialog() { }

    /**
     * true — человек нажал "Запустить".
     */
    static boolean show(Window owner, ServerInstance srv, String lang,
                        Consumer<String> toast) {
        // Vertical stack; each text block is followed by a fixed strut so the gaps do not change
        // when fill later swaps label text.
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        body.add(text(Lang.t("Сервер запуститься на цьому комп'ютері. Ви самі зайдете ") +
                        Lang.t("одразу — а щоб зайшли друзі, роутер має пропускати з'єднання ззовні."),
                Theme.BODY, Theme.TEXT));
        body.add(Box.createVerticalStrut(14));

        // These three labels are kept as locals so the background callback can fill them in; until
        // then status shows a waiting message and the other two hold one space.
        JLabel status = text(Lang.t("Дивимося, що з мережею…"), Theme.BODY_B, Theme.TEXT_SOFT);
        body.add(status);
        body.add(Box.createVerticalStrut(10));
        JLabel fixes = text(" ", Theme.SMALL, Theme.TEXT_SOFT);
        body.add(fixes);
        body.add(Box.createVerticalStrut(12));
        JLabel howto = text(" ", Theme.SMALL, Theme.TEXT_DIM);
        body.add(howto);
        body.add(Box.createVerticalStrut(14));

        // Off by default; it is read only in the Start action, so Cancel never changes the
        // server's setting.
        Ui.Toggle dontAsk = new Ui.Toggle(false);
        JPanel askRow = new JPanel();
        askRow.setOpaque(false);
        askRow.setLayout(new BoxLayout(askRow, BoxLayout.X_AXIS));
        askRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the row's height so BoxLayout does not stretch it vertically to fill spare space.
        askRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        askRow.add(dontAsk);
        askRow.add(Box.createHorizontalStrut(10));
        JLabel askLbl = new JLabel(Lang.t("Більше не показувати для цього сервера"));
        askLbl.setFont(Theme.SMALL);
        askLbl.setForeground(Theme.TEXT_DIM);
        askRow.add(askLbl);
        askRow.add(Box.createHorizontalGlue());
        body.add(askRow);

        JDialog dialog = Dialogs.custom(owner, Lang.t("Запуск сервера: ") + srv.name, body, 660, 470);

        // A one-element array because the Start lambda cannot assign a captured local; show reads
        // it after setVisible returns.
        boolean[] ok = { false };
        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setPreferredSize(new Dimension(600, 44));
        // Created with no action and switched off; it is enabled only if diagnostics report a
        // non-blank gateway.
        Ui.Btn routerBtn = new Ui.Btn(Lang.t("Відкрити роутер"), Ui.Kind.SOFT, null);
        routerBtn.fixed(200, 42).font(Theme.SMALL_B);
        routerBtn.setOn(false);
        bar.add(routerBtn);
        bar.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, dialog::dispose);
        cancel.fixed(150, 42).font(Theme.SMALL_B);
        bar.add(cancel);
        bar.add(Box.createHorizontalStrut(10));
        Ui.Btn start = new Ui.Btn(Lang.t("Запустити"), Ui.Kind.PRIMARY, () -> {
            ok[0] = true;
            // warnBeforeStart is cleared only on Start with the toggle on, so ticking the box and
            // then cancelling keeps the warning.
            if (dontAsk.get()) srv.warnBeforeStart = false;
            dialog.dispose();
        });
        start.fixed(180, 42);
        bar.add(start);
        dialog.getContentPane().add(bar, BorderLayout.SOUTH);

        // Диагностика идёт в фоне: окно открывается сразу и наполняется,
        // когда придёт ответ.
        Thread diag = new Thread(() -> {
            StartAdvice.Advice a = StartAdvice.gather(srv, lang);
            Ui.later(() -> {
                fill(status, fixes, howto, a, srv);
                // With a blank gateway the button stays off, since there is no address to build
                // the URL from.
                if (!a.gateway().isBlank()) {
                    routerBtn.setOn(true);
                    routerBtn.setAction(() -> OS.openBrowser("http://" + a.gateway()));
                }
            });
        }, "start-advice");
        // A daemon thread does not keep the JVM alive if the app exits while gather is still
        // running.
        diag.setDaemon(true);
        diag.start();

        dialog.setVisible(true);
        return ok[0];
    }

    private static void fill(JLabel status, JLabel fixes, JLabel howto,
                             StartAdvice.Advice a, ServerInstance srv) {
        // Picks the status colour and the fixes text by connection way: ACCENT for TUNNEL and
        // UPNP, AMBER for MANUAL. Any other way leaves status and fixes unchanged, while howto
        // below is always set.
        switch (a.way()) {
            case TUNNEL -> {
                status.setForeground(Theme.ACCENT);
                status.setText(Lang.t("Друзі зайдуть: сервер працює через тунель playit.gg."));
                fixes.setText(Lang.t("Роутер для цього не потрібен — тунель сам виводить сервер назовні."));
            }
            case UPNP -> {
                status.setForeground(Theme.ACCENT);
                status.setText(Lang.t("Друзі зайдуть: роутер відповідає, лаунчер відкриє порт сам."));
                fixes.setText(Lang.t("Нічого робити не треба. Якщо друг усе одно не зайде — ") +
                        Lang.t("подивіться консоль: там буде видно, чи роутер відкрив порт."));
            }
            case MANUAL -> {
                status.setForeground(Theme.AMBER);
                status.setText(Lang.t("Ззовні сервер поки не видно — роутер не пропускає з'єднання."));
                // Uses the same 580px body width as text, so the manual instructions wrap like the
                // other labels.
                StringBuilder sb = new StringBuilder("<html><body style='width:580px'>");
                sb.append(Lang.t("Друзі зможуть зайти після одного з двох кроків:<br><br>"));
                sb.append(Lang.t("<b>1. Увімкнути UPnP на роутері</b> — тоді лаунчер відкриватиме порт сам ") +
                        Lang.t("при кожному запуску, і більше нічого робити не доведеться.<br><br>"));
                sb.append(Lang.t("<b>2. Або прокинути порт руками:</b> порт <b>"))
                        .append(a.port()).append(Lang.t("</b> (TCP) на адресу <b>"))
                        .append(a.localIp()).append("</b>");
                // The gateway and router-model hint are optional; each is appended only when
                // non-blank, so absent data leaves no empty label.
                if (!a.gateway().isBlank())
                    sb.append(Lang.t(". Роутер: <b>")).append(a.gateway()).append("</b>");
                if (!a.routerModelHint().isBlank())
                    sb.append("<br>").append(Lang.t("Де шукати: ")).append(a.routerModelHint());
                sb.append(Lang.t("<br><br>Порт прокидають один раз. Якщо адреса цього комп'ютера ") +
                        Lang.t("видається автоматично, закріпіть її в роутері, інакше вона колись зміниться."));
                fixes.setText(sb.append("</body></html>").toString());
            }
            default -> { }
        }
        // Only the friends' address goes through escape; the local line is built from "localhost:"
        // and the port, e.g. port 25565 gives localhost:25565.
        howto.setText("<html><body style='width:580px'>" + Lang.t("Друзям: <b>") +
                escape(a.address()) + "</b><br>" +
                Lang.t("Вам самим на цьому комп'ютері: <b>localhost:") + a.port() + "</b>" +
                Lang.t("<br>Через зовнішню адресу зі своєї ж мережі зайти зазвичай не вийде — ") +
                Lang.t("це не поломка, так поводиться більшість роутерів.") +
                "</body></html>");
    }

    /**
     * Wraps the given HTML unchanged in a fixed-width body so JLabel wraps long lines; callers
     * must pass markup, not plain text containing < or &.
     */
    private static JLabel text(String html, Font f, Color c) {
        JLabel l = new JLabel("<html><body style='width:580px'>" + html + "</body></html>");
        l.setFont(f);
        l.setForeground(c);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * A null becomes "". The & is replaced first so the entities added afterwards are not escaped
     * again, e.g. "a<b" becomes "a&lt;b".
     */
    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
