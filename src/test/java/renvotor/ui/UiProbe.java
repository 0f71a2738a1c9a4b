package renvotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import renvotor.util.Lang;

/** Finds the program's own buttons and links in a panel by their label and clicks them, as a user does. */
final class UiProbe {

    private UiProbe() { }

    static List<Component> all(Container root) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container k) out.addAll(all(k));
        }
        return out;
    }

    /** Every button whose label is the given Ukrainian key (as shown in the current language). */
    static List<Ui.Btn> buttons(Container root, String key) {
        List<Ui.Btn> out = new ArrayList<>();
        for (Component c : all(root)) {
            if (c instanceof Ui.Btn b && Lang.t(key).equals(b.getText())) out.add(b);
        }
        return out;
    }

    static Ui.Btn button(Container root, String key) {
        List<Ui.Btn> found = buttons(root, key);
        if (found.isEmpty()) throw new AssertionError("no button " + key);
        return found.get(0);
    }

    /** Press and release inside the button. */
    static void click(Ui.Btn b) {
        b.setSize(Math.max(b.getWidth(), 20), Math.max(b.getHeight(), 20));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    static void click(Container root, String key) {
        click(button(root, key));
    }

    /** Whether some label shows text containing the given piece. */
    static boolean shows(Container root, String piece) {
        for (Component c : all(root)) {
            if (c instanceof JLabel l && l.getText() != null && l.getText().contains(piece)) return true;
        }
        return false;
    }

    /** Clicks the first label whose text starts with the given key's translation. */
    static void clickLabel(Container root, String key) {
        for (Component c : all(root)) {
            if (c instanceof JLabel l && l.getText() != null && l.getText().startsWith(Lang.t(key))) {
                l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                return;
            }
        }
        throw new AssertionError("no link " + key);
    }
}
