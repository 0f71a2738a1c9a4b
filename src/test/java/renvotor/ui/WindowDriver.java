package renvotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Drives the window from a test as a user would: finds components and dispatches their mouse events. */
final class WindowDriver {

    private WindowDriver() {}

    /** Runs on the event thread and returns the result. */
    static <T> T edt(Callable<T> call) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return call.call();
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> failed = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { out.set(call.call()); } catch (Exception e) { failed.set(e); }
        });
        if (failed.get() != null) throw failed.get();
        return out.get();
    }

    static void edt(Runnable run) throws Exception {
        edt(() -> { run.run(); return null; });
    }

    /** Every component under root (depth first, in layout order) that passes the filter. */
    static List<Component> find(Container root, Predicate<Component> filter) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (filter.test(c)) out.add(c);
            if (c instanceof Container inner) out.addAll(find(inner, filter));
        }
        return out;
    }

    static Predicate<Component> named(String simpleName) {
        return c -> c.getClass().getName().endsWith("$" + simpleName) || c.getClass().getSimpleName().equals(simpleName);
    }

    /** The button whose text is Lang.t of the given label (or starts with it). */
    static Ui.Btn button(Container root, String text) {
        return (Ui.Btn) find(root, c -> c instanceof Ui.Btn b && b.getText() != null && b.getText().startsWith(text))
                .stream().findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** A press, a release and a click in the middle of the component, posted on the event queue. */
    static void click(Component c) {
        SwingUtilities.invokeLater(() -> press(c));
    }

    /** The same, dispatched at once (on the event thread). */
    static void press(Component c) {
        int x = Math.max(1, c.getWidth() / 2), y = Math.max(1, c.getHeight() / 2);
        long now = System.currentTimeMillis();
        for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            c.dispatchEvent(new MouseEvent(c, id, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        }
    }

    /** Builds and shows the window on the event thread, as Launcher.main does. */
    static MainWindow open(renvotor.core.Settings settings, renvotor.auth.Accounts accounts,
                           renvotor.core.Profiles profiles, renvotor.core.server.Servers servers) throws Exception {
        return edt(() -> {
            MainWindow win = new MainWindow(settings, accounts, profiles, servers);
            win.setVisible(true);
            return win;
        });
    }

    /** A key press (with modifiers such as InputEvent.CTRL_DOWN_MASK) posted to the component. */
    static void key(Component c, int keyCode, int modifiers) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), modifiers, keyCode, java.awt.event.KeyEvent.CHAR_UNDEFINED)));
    }

    /** Ctrl+K, the text typed into the palette, Enter. */
    static void quickSearch(MainWindow win, String text) throws Exception {
        key(win.getContentPane(), java.awt.event.KeyEvent.VK_K, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        JDialog palette = dialog(renvotor.util.Lang.t("Швидкий пошук"));
        Ui.Field field = edt(() -> (Ui.Field) find(palette.getContentPane(), c -> c instanceof Ui.Field).get(0));
        edt(() -> field.setText(text));
        key(field, java.awt.event.KeyEvent.VK_ENTER, 0);
        waitFor(() -> !palette.isShowing(), 5000, "palette closed");
    }

    /** Waits for a shown dialog with this title. */
    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) { found.set(d); return true; }
            }
            return false;
        }, 20_000, "dialog " + title);
        return found.get();
    }

    /** The shown frame of this class, other than those given. */
    static <T extends Frame> T frame(Class<T> type, List<Frame> before) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (type.isInstance(f) && f.isShowing() && !before.contains(f)) { found.set(type.cast(f)); return true; }
            }
            return false;
        }, 30_000, type.getSimpleName());
        return found.get();
    }

    /** Checks the condition on the event thread until it holds. */
    static void waitFor(Callable<Boolean> condition, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (edt(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The card of a CardLayout panel that is showing now. */
    static Component shownCard(Container content) {
        for (Component c : content.getComponents()) if (c.isVisible()) return c;
        return null;
    }
}
