/*
 * Shows the game's screenshots as a grid of tiles that can be filtered by build, and opens a
 * dialog to browse, copy, reveal and delete them. reload scans on a background thread, fill turns
 * the result into Tile objects, and rebuild lays out the build chips and the grid under the
 * current filter. A generation counter makes results from an older scan get dropped. Tiles ask a
 * shared three-thread pool for thumbnails only while they lie near the visible band that trackView
 * records on scrolling and layout. The Viewer has its own single-thread loader, an LRU of full
 * frames capped by pixel count, and a counter so that a late read never replaces the current
 * frame; deleting a shot there calls removeShot, which rebuilds the grid and keeps the scroll
 * position.
 */
package renvotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.screens.Screenshots;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Скріншоти збірок (F2 у грі): сітка карток, перегляд — гортати по одному,
 * Ліво/Право, показати в теці, скопіювати в буфер обміну, видалити з підтвердженням.
 */
public final class ScreenshotsPanel extends JComponent {

    // --------------------------------------------------------------------------------- константи

    /** Мінімальна ширина плитки: за нею ділимо сітку на колонки. */
    private static final int TILE_MIN_W = 240;
    /**
     * Spacing in pixels between tiles, both across and down; the columns formula also counts it
     * once per tile.
     */
    private static final int GAP = 12;
    /**
     * Inset of the thumbnail frame inside a tile, on the left, right and top.
     */
    private static final int PAD = 8;
    /**
     * Height kept below the frame for the time and build name; tileH adds it to the 16:9 frame
     * height.
     */
    private static final int CAPTION_H = 30;
    /** Розмір мініатюри, 16:9. */
    private static final int THUMB_W = 480, THUMB_H = 270;

    /**
     * Shared by when() for tile captions and the viewer's meta line.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

    /** 3 потоки на декодування мініатюр; новий запит обганяє чергу. */
    private static final ExecutorService POOL = new ThreadPoolExecutor(3, 3,
            30L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
                // Once all core threads are busy, ThreadPoolExecutor queues work through offer.
                // Sending that to offerFirst makes the queue last-in-first-out, so the newest
                // thumbnail request runs before older ones. Because the queue is unbounded and
                // core equals max, the pool stays at three threads.
                @Override public boolean offer(Runnable r) { return offerFirst(r); }
            }, r -> {
                // Daemon threads do not keep the JVM alive on exit, and the lower priority leaves
                // more CPU for painting.
                Thread t = new Thread(r, "screenshot-thumb");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    // ---------------------------------------------------------------------------------- поля стану

    private final Profiles profiles;
    /**
     * Read for the game directory when no build folder fits, and passed to every scan.
     */
    private final Settings settings;
    /**
     * Receives user-facing status and error messages from copy, delete and the folder dialogs.
     */
    private final Consumer<String> log;

    /**
     * Shows the count and total size of the shots visible under the filter; it is blanked when
     * there are none.
     */
    private final JLabel counter = new JLabel();
    /**
     * Its viewport drives both the width-based relayout and the visible-band tracking.
     */
    private final JScrollPane scroll;
    /**
     * Holds, from top to bottom, either one state card or the optional chips, a strut, the grid
     * and a bottom strut; rebuild clears and refills it.
     */
    private final JPanel body = new JPanel();
    /**
     * Filter chips, placed by Flow with 8 px gaps that wrap onto new lines.
     */
    private final JPanel chips = new JPanel(new Flow(8, 8));
    /**
     * Tiles placed by Grid, which also writes each tile's vertical bounds for the visible-band
     * check.
     */
    private final JPanel grid = new JPanel(new Grid());

    /** Повний список після останнього сканування. */
    private List<Screenshots.Shot> shots = List.of();
    /** Плитки в тому самому порядку; мініатюри вантажить пул. */
    private final List<Tile> tiles = new ArrayList<>();
    /** Фільтр чіпами: buildId, або null — усі збірки. */
    private String filter;
    /** Покоління скану: відповідь старого скану не лізе поверх нового. */
    private volatile int generation;
    /**
     * Set by the first reload, so later showings of the panel do not rescan; the refresh button
     * still calls reload directly.
     */
    private boolean loaded;
    // видима смуга сітки — за нею пул вирішує, які мініатюри читати
    private volatile int viewTop;
    /**
     * A value of -1 means no part of the grid is visible, and pool tasks then skip decoding. It is
     * volatile because pool threads read it.
     */
    private volatile int viewBottom = -1;

    /**
     * Builds the header, then puts the body inside a holder in the scroll pane, attaches the
     * viewport listeners and waits until the panel is shown before the first scan.
     */
    public ScreenshotsPanel(Profiles profiles, Settings settings, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        chips.setOpaque(false);
        chips.setAlignmentX(0);
        grid.setOpaque(false);
        grid.setAlignmentX(0);
        JPanel holder = new Ui.Column();
        holder.add(body, BorderLayout.NORTH);
        scroll = Ui.scroll(holder);
        add(scroll, BorderLayout.CENTER);

        // ширина вюпорту змінилась — верстку заново, разом із сіткою
        ComponentAdapter resize = new ComponentAdapter() {
            // Width last seen, so resizes that change only the height do not revalidate the whole
            // body.
            private int lastW = -1;
            @Override public void componentResized(ComponentEvent e) {
                int w = e.getComponent().getWidth();
                if (w == lastW) return;
                lastW = w;
                // Revalidating makes Grid and Flow recompute their preferred heights from the new
                // viewport width, and so the column count.
                body.revalidate();
            }
        };
        // Listens on the viewport, not the body, because the body's height follows its content
        // while the viewport width follows the window.
        scroll.getViewport().addComponentListener(resize);
        // прокрутка лише оновлює видиму смугу, без revalidate
        scroll.getViewport().addChangeListener(e -> trackView());

        // The first time the panel becomes visible, a deferred reload runs; after that loaded is
        // true and further showings do nothing.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
                Ui.later(() -> { if (!loaded) reload(); });
        });

        // Placeholder card shown until the first scan's result arrives.
        body.add(state(Lang.t("Шукаємо скріншоти…"), null));
    }

    // ------------------------------------------------------------------------------------- шапка

    private JComponent header() {
        // Title and counter sit on the left; horizontal glue pushes the two buttons to the right
        // edge.
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Скріншоти"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        header.add(title);
        header.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        header.add(counter);
        header.add(Box.createHorizontalGlue());

        // currentFolder is evaluated at click time, so the folder follows the filter in force when
        // the button is pressed.
        Ui.Btn folder = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(currentFolder(), log));
        folder.fixed(100, 40).font(Theme.SMALL_B);
        header.add(folder);
        header.add(Box.createHorizontalStrut(6));
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, this::reload);
        refresh.fixed(140, 40).font(Theme.SMALL_B);
        header.add(refresh);
        return header;
    }

    /** Тека для кнопки «Тека»: обрана або єдина збірка, інакше тека screenshots гри. */
    private Path currentFolder() {
        // Maps each build id to the parent folder of its first shot, in scan order; putIfAbsent
        // keeps that first folder.
        Map<String, Path> byBuild = new LinkedHashMap<>();
        for (Screenshots.Shot s : shots)
            byBuild.putIfAbsent(s.buildId(), s.file().getParent());
        // With a build filter active, that build's folder is used. With no filter and exactly one
        // build, that build's folder is used. For example, shots from two builds and no filter
        // fall through to the game's screenshots folder.
        if (filter != null && byBuild.containsKey(filter)) return byBuild.get(filter);
        if (filter == null && byBuild.size() == 1) return byBuild.values().iterator().next();
        return Screenshots.folderOf(settings.resolvedGameDir());
    }

    // ------------------------------------------------------------------------------------- сканування

    /** Перечитати теки скріншотів у фоні. */
    public void reload() {
        // Each call bumps generation and keeps its own copy of the value, so if refresh is clicked
        // twice the first scan's result fails the gen check and is discarded.
        loaded = true;
        int gen = ++generation;
        // The placeholder is shown only when there are no tiles yet; during a rescan the old grid
        // stays on screen until the new result replaces it.
        if (tiles.isEmpty()) {
            body.removeAll();
            body.add(state(Lang.t("Шукаємо скріншоти…"), null));
            body.revalidate();
            body.repaint();
        }
        // The scan runs on its own daemon thread, and its result comes back through Ui.later
        // before it touches any Swing state.
        Thread t = new Thread(() -> {
            List<Screenshots.Shot> found = Screenshots.scan(profiles, settings);
            Ui.later(() -> { if (gen == generation) fill(found); });
        }, "screenshots-scan");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies the result into a mutable list because removeShot later edits it in place.
     */
    private void fill(List<Screenshots.Shot> found) {
        shots = new ArrayList<>(found);
        tiles.clear();
        // New tiles carry the current generation, so pool tasks still queued for tiles of an older
        // scan return without decoding.
        for (Screenshots.Shot s : shots) tiles.add(new Tile(s, generation));
        rebuild(false);
    }

    /** Зібрати тіло заново під поточний фільтр; фільтр зниклої збірки скидається. */
    private void rebuild(boolean keepScroll) {
        // Both maps keep first-seen order, so chips follow scan order, and each build's name comes
        // from its first shot.
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (Screenshots.Shot s : shots) {
            counts.merge(s.buildId(), 1, Integer::sum);
            names.putIfAbsent(s.buildId(), s.buildName());
        }
        // The filter is cleared when its build has no shots left, for example after deleting the
        // last shot of the filtered build, so the grid does not go empty while other builds still
        // have shots.
        if (filter != null && !counts.containsKey(filter)) filter = null;

        body.removeAll();
        // With no shots at all, the rich empty-state card with a hint replaces the chips and grid.
        if (shots.isEmpty()) {
            counter.setText("");
            body.add(state(Lang.t("Скріншотів ще немає"),
                    Lang.t("Натисніть F2 у грі — знімок збережеться в теку screenshots збірки ")
                    + Lang.t("і з'явиться тут. Скопіювати, показати в теці чи видалити його ")
                    + Lang.t("можна буде звідси.")));
            body.revalidate();
            body.repaint();
            return;
        }

        // чіпи збірок показуємо лише за більш ніж одну групу
        if (counts.size() > 1) {
            chips.removeAll();
            chips.add(chip(Lang.t("Усі") + "  " + shots.size(), null));
            for (Map.Entry<String, Integer> e : counts.entrySet())
                chips.add(chip(names.get(e.getKey()) + "  " + e.getValue(), e.getKey()));
            body.add(chips);
            body.add(Box.createVerticalStrut(14));
        }

        // Refills the grid with the tiles that match the filter, in scan order, and totals their
        // file sizes for the counter.
        grid.removeAll();
        long total = 0;
        int shown = 0;
        for (Tile t : tiles) {
            if (filter != null && !filter.equals(t.shot.buildId())) continue;
            grid.add(t); total += t.shot.size(); shown++;
        }
        body.add(grid);
        body.add(Box.createVerticalStrut(24));

        counter.setText(shown + Lang.t(" шт.") + "   ·   " + Theme.humanBytes(total));
        body.revalidate();
        body.repaint();
        // Scrolls back to the top unless the caller asks to keep the position, as removeShot does.
        // It is deferred so that it runs after the revalidation above.
        if (!keepScroll) Ui.later(() -> scroll.getViewport().setViewPosition(new Point(0, 0)));
        // The visible band is measured again once the new layout has been done.
        Ui.later(this::trackView);
    }

    // ---------------------------------------------------------------------------- фільтр (чіпи)

    private Ui.Chip chip(String text, String buildId) {
        // A build chip is selected when its id equals the filter; the "All" chip, with a null id,
        // is selected when the filter is null.
        boolean on = buildId == null ? filter == null : buildId.equals(filter);
        Ui.Chip c = new Ui.Chip(text, on);
        // Marks only this chip as selected right away, then rebuild recreates all chips with the
        // same state and scrolls back to the top.
        c.onToggle = () -> {
            filter = buildId;
            for (Component child : chips.getComponents())
                if (child instanceof Ui.Chip ch) { ch.selected = (ch == c); ch.repaint(); }
            rebuild(false);
        };
        return c;
    }

    // ------------------------------------------------------------------------------- огляд (viewer)

    private List<Screenshots.Shot> visibleShots() {      // те, що видно після фільтру
        // Uses the same filter rule as the grid, so the viewer steps through shots in the order
        // the grid shows them.
        List<Screenshots.Shot> out = new ArrayList<>();
        for (Screenshots.Shot s : shots)
            if (filter == null || filter.equals(s.buildId())) out.add(s);
        return out;
    }

    // ------------------------------------------------------------------ видалення і видима смуга

    /** Прибрати знімок після видалення: сітка перебудовується, прокрутка лишається. */
    private void removeShot(Screenshots.Shot s) {
        // Matches the tile by shot equality, then rebuilds while keeping the scroll position so
        // the user stays where they were after a delete.
        shots.remove(s);
        tiles.removeIf(t -> t.shot.equals(s));
        rebuild(true);
    }

    /** Запам'ятати видиму смугу сітки; порожня — viewBottom = -1. */
    private void trackView() {
        // A hidden grid gives an empty rectangle, which sets viewBottom to -1, so queued thumbnail
        // tasks skip decoding while the panel is off screen.
        Rectangle v = grid.isShowing() ? grid.getVisibleRect() : new Rectangle();
        if (v.isEmpty()) { viewTop = 0; viewBottom = -1; }
        else { viewTop = v.y; viewBottom = v.y + v.height; }
    }

    // ---------------------------------------------------------------------------------- допоміжні

    private JComponent state(String title, String hint) {
        // Builds one of two cards: a title-only card (22 px padding, height capped at 70) when
        // hint is null, or a card with a camera icon and a wrapped hint (28 px padding, capped at
        // 210).
        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setAlignmentX(0);
        boolean rich = hint != null;
        card.setBorder(BorderFactory.createEmptyBorder(rich ? 28 : 22, 24, rich ? 28 : 22, 24));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, rich ? 210 : 70));
        if (rich) {
            JComponent icon = new JComponent() {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    Theme.smooth(g2);
                    camera(g2, getWidth() / 2, getHeight() / 2, Theme.alpha(Theme.ACCENT, 200));
                    g2.dispose();
                }
            };
            icon.setPreferredSize(new Dimension(64, 48));
            icon.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
            icon.setAlignmentX(0.5f);
            card.add(icon);
            card.add(Box.createVerticalStrut(12));
        }
        JLabel t = new JLabel(title, SwingConstants.CENTER);
        t.setFont(rich ? Theme.H3 : Theme.SMALL);
        t.setForeground(rich ? Theme.TEXT : Theme.TEXT_DIM);
        t.setAlignmentX(0.5f);
        t.setMaximumSize(new Dimension(Integer.MAX_VALUE, t.getPreferredSize().height));
        card.add(t);
        if (rich) {
            card.add(Box.createVerticalStrut(8));
            // The HTML body is fixed at 460 px wide, so the long hint wraps into centred lines
            // instead of one wide label.
            JLabel d = new JLabel("<html><body width='460'><center>" + hint + "</center></body></html>",
                    SwingConstants.CENTER);
            d.setFont(Theme.SMALL);
            d.setForeground(Theme.TEXT_DIM);
            d.setAlignmentX(0.5f);
            card.add(d);
        }
        return card;
    }

    // ------------------------------------------------------------------------------- плитка сітки

    /** Плитка: мініатюра, під нею час і назва збірки; клік відкриває перегляд. */
    private final class Tile extends JComponent {
        /**
         * Kept as a plain field so removeShot can match tiles to a deleted shot.
         */
        final Screenshots.Shot shot;
        private final int born; // покоління — після пересканування старий кадр не підставляється
        private BufferedImage thumb;
        private boolean failed, hover;
        private boolean requested; // запит уже в черзі — не дублюємо його при перемальовуванні
        /** Вертикальні межі плитки в координатах сітки (заповнює Grid). */
        volatile int top, bottom;

        Tile(Screenshots.Shot shot, int born) {
            this.shot = shot;
            this.born = born;
            // Starts from the cached thumbnail. When that is null, paintComponent draws a
            // placeholder and calls request.
            this.thumb = Screenshots.cached(shot, THUMB_W, THUMB_H);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(shot.file().getFileName().toString());

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                @Override public void mouseReleased(MouseEvent e) {
                    // Opens only if the button is released over the tile, so pressing and then
                    // dragging off cancels the click.
                    if (SwingUtilities.isLeftMouseButton(e) && contains(e.getPoint()))
                        openViewer(shot);
                }
            });
        }

        /** Поставити мініатюру в чергу; далеко від видимої смуги запит знімається до наступного малювання. */
        private void request() {
            // At most one task per tile is queued at a time. A tile that failed is not retried
            // until a rescan creates new tiles.
            if (requested || thumb != null || failed) return;
            requested = true;

            // Refreshes the band before queueing, so the task judges distance against the current
            // scroll position.
            trackView();
            POOL.execute(() -> {
                // Drops the work if a newer scan has replaced this tile.
                if (born != generation) return;
                // запас — щонайменше ще одна висота вюпорту в кожен бік
                int slack = Math.max(400, viewBottom - viewTop);
                // Skipped tiles clear requested through Ui.later, so their next paint queues them
                // again once they scroll near.
                if (viewBottom < 0 || bottom < viewTop - slack || top > viewBottom + slack) {
                    Ui.later(() -> requested = false);
                    return;
                }
                // Decoding runs on the pool thread; a null result is treated as a failure.
                BufferedImage img = Screenshots.thumbnail(shot.file(), THUMB_W, THUMB_H);
                // Rechecks the generation before storing, so a slow decode cannot land on a tile
                // from an old scan. requested stays true, which stops any further request.
                Ui.later(() -> {
                    if (born != generation) return;
                    thumb = img;
                    failed = img == null;
                    repaint();
                });
            });
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();

            g.setColor(hover ? Theme.CARD_HOVER : Theme.CARD);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));
            g.setColor(hover ? Theme.alpha(Theme.ACCENT, 140) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(.5f, .5f, w - 1f, h - 1f, 14, 14));

            // The frame is inset by PAD on three sides, with the caption below it. For example, a
            // 300×198 tile from Grid gives tw 284 and th 160, which is round(284·9/16), a 16:9
            // frame.
            int tx = PAD, ty = PAD, tw = w - PAD * 2, th = h - PAD - CAPTION_H;
            RoundRectangle2D.Float frame = new RoundRectangle2D.Float(tx, ty, tw, th, 10, 10);
            Shape prev = g.getClip();
            // Clips to the rounded frame so the thumbnail's corners come out rounded; the old clip
            // is restored after drawing.
            g.clip(frame);
            if (thumb != null) {
                drawThumb(g, thumb, tx, ty, tw, th);
                if (hover) { // затемнення знизу при наведенні
                    g.setPaint(new GradientPaint(0, ty + th * .55f, new Color(0, 0, 0, 0),
                            0, ty + th, new Color(0, 0, 0, 90)));
                    g.fillRect(tx, ty, tw, th);
                }
            } else {
                g.setPaint(new GradientPaint(tx, ty, Theme.INPUT, tx + tw, ty + th, Theme.mix(Theme.INPUT, Theme.CARD, .6f)));
                g.fillRect(tx, ty, tw, th);
                // The placeholder icon is drawn more opaque when the thumbnail failed, so failure
                // stands out from loading.
                landscape(g, tx + tw / 2, ty + th / 2, Theme.alpha(Theme.TEXT_DIM, failed ? 150 : 80));
                if (failed) {
                    g.setFont(Theme.SMALL);
                    g.setColor(Theme.TEXT_DIM);
                    String t = Lang.t("Не вдалося прочитати");
                    g.drawString(t, tx + (tw - g.getFontMetrics().stringWidth(t)) / 2f, ty + th / 2f + 30);
                }
                // Called on every paint while the thumbnail is missing; the requested flag stops
                // duplicate tasks.
                request();
            }
            g.setClip(prev);
            // тонка рамка, щоб світла мініатюра не злипалась із фоном плитки
            g.setColor(Theme.alpha(Color.WHITE, Theme.DARK ? 14 : 0));
            g.draw(frame);

            // час (жирний) ліворуч; назва збірки праворуч
            int by = h - PAD - 6;
            g.setFont(Theme.SMALL_B);
            g.setColor(Theme.TEXT_SOFT);
            String when = when(shot.modified());
            g.drawString(when, PAD + 2, by);
            int whenWidth = g.getFontMetrics().stringWidth(when);

            g.setFont(Theme.SMALL);
            g.setColor(hover ? Theme.ACCENT : Theme.TEXT_DIM);
            // The build name gets the width left over after the time plus a 16 px gap, and is
            // right-aligned to the frame edge.
            String build = Theme.ellipsis(g, shot.buildName(), tw - whenWidth - 16);
            g.drawString(build, tx + tw - 2 - g.getFontMetrics().stringWidth(build), by);
            g.dispose();
        }
    }

    // ---------------------------------------------------------------------------------- мініатюра

    /** Близькі пропорції — заповнити кадр з обрізанням, інакше вписати з полями. */
    private static void drawThumb(Graphics2D g, BufferedImage img, int x, int y, int w, int h) {
        // ratio compares the image and frame shapes. For example, a 4:3 image in a 16:9 frame
        // gives 1.333/1.778 = 0.75, so it is fitted inside with bands; a 16:10 image gives 0.9, so
        // it covers the frame and the overflow is cropped by the caller's clip.
        double frameAspect = (double) w / h, imageAspect = (double) img.getWidth() / img.getHeight();
        double ratio = imageAspect / frameAspect;
        boolean roughlySquare = ratio > 0.8 && ratio < 1.25;
        double scale = roughlySquare ? Math.max((double) w / img.getWidth(), (double) h / img.getHeight())
                : Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
        int dw = (int) Math.round(img.getWidth() * scale), dh = (int) Math.round(img.getHeight() * scale);
        // Only the fitted case leaves empty bands, so only that case paints the frame background
        // first.
        if (!roughlySquare) { g.setColor(Theme.INPUT); g.fillRect(x, y, w, h); }
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Centres the image; in the cover case the negative offsets are cut off by the clip set in
        // paintComponent.
        g.drawImage(img, x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, null);
    }

    // --------------------------------------------------------------------------- іконки

    /** Іконка фотоапарата. */
    private static void camera(Graphics2D g, int cx, int cy, java.awt.Color col) {
        g.setColor(col);
        g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The body spans cx±24 horizontally and cy−13 to cy+19 vertically; the top bump and the
        // lens circle are placed relative to it.
        g.draw(new RoundRectangle2D.Float(cx - 24, cy - 13, 48, 32, 10, 10));
        java.awt.geom.GeneralPath bump = new java.awt.geom.GeneralPath();
        bump.moveTo(cx - 10, cy - 13); bump.lineTo(cx - 6, cy - 19); bump.lineTo(cx + 6, cy - 19); bump.lineTo(cx + 10, cy - 13);
        g.draw(bump);
        g.drawOval(cx - 9, cy - 6, 18, 18);
        g.fillOval(cx + 15, cy - 8, 3, 3);
    }

    /** Іконка пейзажу — заглушка, поки кадру немає. */
    private static void landscape(Graphics2D g, int cx, int cy, java.awt.Color col) {
        g.setColor(col);
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A 36×26 frame centred on the point, with a hill polyline and a sun dot inside it.
        g.draw(new RoundRectangle2D.Float(cx - 18, cy - 13, 36, 26, 6, 6));
        java.awt.geom.GeneralPath hills = new java.awt.geom.GeneralPath();
        hills.moveTo(cx - 14, cy + 9); hills.lineTo(cx - 5, cy - 1); hills.lineTo(cx + 1, cy + 5); hills.lineTo(cx + 6, cy + 1); hills.lineTo(cx + 14, cy + 9);
        g.draw(hills);
        g.fillOval(cx + 5, cy - 9, 5, 5);
    }

    // ---------------------------------------------------------------------------------- форматування

    private static String when(long ms) {
        // Epoch milliseconds are shown in the system default time zone.
        return WHEN.format(java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()));
    }

    /** Ширина вюпорту, інакше самого контейнера, інакше 900. */
    private static int widthFor(Container body) {
        // Both layouts call this for their preferred height because the viewport's width is
        // settled before the body's own width during a resize; 900 is used before anything has a
        // size.
        JViewport vp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, body);
        if (vp != null && vp.getWidth() > 0) return vp.getWidth();
        return body.getWidth() > 0 ? body.getWidth() : 900;
    }

    // ------------------------------------------------------------------------------------- лейаути

    /** Сітка плиток: кількість колонок за шириною, кадр 16:9 плюс підпис. */
    private final class Grid implements LayoutManager {

        /**
         * For example, a width of 1000 gives (1012)/(252) = 4 columns, each (1000−36)/4 = 241 wide
         * and 8 + round(225·9/16) + 30 = 165 high; a width of 200 gives 1 column of width 200.
         */
        private int columns(int width) { return Math.max(1, (width + GAP) / (TILE_MIN_W + GAP)); }
        private int tileW(int width, int cols) { return Math.max(120, (width - GAP * (cols - 1)) / cols); }
        private int tileH(int tileW) { return PAD + Math.round((tileW - PAD * 2) * 9f / 16f) + CAPTION_H; }

        @Override public void addLayoutComponent(String name, Component comp) {}
        @Override public void removeLayoutComponent(Component comp) {}
        @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(TILE_MIN_W, 0); }

        @Override public Dimension preferredLayoutSize(Container parent) {
            int width = ScreenshotsPanel.widthFor(parent);
            int count = parent.getComponentCount();
            int cols = columns(width);
            // Ceiling division: for example, 9 tiles in 4 columns need 3 rows.
            int rows = (count + cols - 1) / cols;
            int h = tileH(tileW(width, cols));
            // The width is only a floor; the height is the rows plus the gaps between them, and is
            // 0 when the grid is empty.
            return new Dimension(TILE_MIN_W, rows == 0 ? 0 : rows * h + (rows - 1) * GAP);
        }

        /**
         * Uses the grid's actual width, while preferredLayoutSize uses the viewport width.
         */
        @Override public void layoutContainer(Container parent) {
            int width = parent.getWidth();
            int cols = columns(width);
            int tw = tileW(width, cols), th = tileH(tw);
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component child = parent.getComponent(i);
                int c = i % cols, r = i / cols;
                int x = c * (tw + GAP), y = r * (th + GAP);
                // остання колонка забирає залишок ширини
                child.setBounds(x, y, c == cols - 1 ? width - x : tw, th);
                // Records the vertical span that request compares against the visible band.
                if (child instanceof Tile tile) { tile.top = y; tile.bottom = y + th; }
            }
            // Deferred, because tile positions have just changed and the visible rectangle needs
            // the finished layout.
            Ui.later(ScreenshotsPanel.this::trackView);
        }
    }

    /** Чіпи збірок з переносом на новий рядок. */
    private static final class Flow implements LayoutManager {
        private final int hgap, vgap;

        Flow(int hgap, int vgap) { this.hgap = hgap; this.vgap = vgap; }

        @Override public void addLayoutComponent(String name, Component comp) {}
        @Override public void removeLayoutComponent(Component comp) {}

        @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(100, 0); }

        @Override public Dimension preferredLayoutSize(Container parent) {
            return new Dimension(100, place(parent, widthFor(parent), false));
        }

        @Override public void layoutContainer(Container parent) {
            place(parent, parent.getWidth(), true);
        }

        /**
         * Greedy line wrapping: an item moves to a new line only if it is not the first on its
         * line and would pass maxWidth. With maxWidth 300 and three 120 px chips, the first two
         * fit on line one (x ends at 256) and the third wraps. The result is the total height.
         */
        private int place(Container parent, int maxWidth, boolean apply) {
            int x = 0, y = 0, lineH = 0;
            for (Component c : parent.getComponents()) {
                Dimension ps = c.getPreferredSize();
                if (x > 0 && x + ps.width > maxWidth) { x = 0; y += lineH + vgap; lineH = 0; }
                // A chip wider than the row is clamped to maxWidth instead of overflowing.
                if (apply) c.setBounds(x, y, Math.min(ps.width, maxWidth), ps.height);
                x += ps.width + hgap;
                lineH = Math.max(lineH, ps.height);
            }
            return y + lineH;
        }
    }

    // ----------------------------------------------------------------------------- огляд поверх вікна

    /** Відкрити перегляд серед знімків, видимих під поточним фільтром. */
    private void openViewer(Screenshots.Shot start) {
        // The viewer gets its own copy of the filtered list; if the shot is no longer in it,
        // nothing opens.
        List<Screenshots.Shot> list = visibleShots();
        int startAt = list.indexOf(start);
        if (startAt < 0) return;
        // The owner window can be null; the Viewer then falls back to default dialog and screen
        // sizes.
        new Viewer(SwingUtilities.getWindowAncestor(this), list, startAt).open();
    }

    /**
     * One instance exists per opening; it owns its list copy, its frame cache and its loader
     * thread.
     */
    private final class Viewer {
        private final java.awt.Window owner;
        private final List<Screenshots.Shot> list;
        private int index;

        private final Stage stage = new Stage();
        private final JLabel name = new JLabel(" "), meta = new JLabel(" ");
        private final Nav prev = new Nav(true, () -> step(-1)), next = new Nav(false, () -> step(1));

        private JDialog dialog;
        /** Заголовок діалогу — у ньому номер «3 / 7». */
        private JLabel title;
        /** Покоління показу: запізнілий кадр не підміняє поточний. */
        private int shown;

        /** Нещодавно прочитані повні кадри (LRU), обмежені сумою пікселів. */
        private final LinkedHashMap<Path, BufferedImage> recent = new LinkedHashMap<>(8, .75f, true);
        /**
         * For example, this is room for about eleven 1920×1080 frames.
         */
        private static final long RECENT_PIXELS = 24_000_000;

        /** Окремий потік для читання повних кадрів. */
        private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "screenshot-view");
            t.setDaemon(true);
            return t;
        });

        Viewer(java.awt.Window owner, List<Screenshots.Shot> list, int startAt) {
            this.owner = owner;
            this.list = list;
            this.index = startAt;
        }

        /**
         * Builds the stage and the action bar, sizes and creates the dialog, binds keys, shows the
         * first frame, then makes the dialog visible.
         */
        void open() {
            JPanel body = new JPanel(new BorderLayout(0, 14));
            body.setOpaque(false);

            // With a null layout, Stage.doLayout places the two nav buttons itself.
            stage.setLayout(null);
            stage.add(prev);
            stage.add(next);
            body.add(stage, BorderLayout.CENTER);

            JPanel bar = new JPanel();
            bar.setOpaque(false);
            bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
            JPanel info = new JPanel();
            info.setOpaque(false);
            info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
            info.setMinimumSize(new Dimension(120, 40));
            name.setFont(Theme.BODY_B);
            name.setForeground(Theme.TEXT);
            meta.setFont(Theme.SMALL);
            meta.setForeground(Theme.TEXT_DIM);
            info.add(name);
            info.add(Box.createVerticalStrut(3));
            info.add(meta);
            bar.add(info);
            bar.add(Box.createHorizontalGlue());
            Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.SOFT, this::copy);
            copy.fixed(124, 36).font(Theme.SMALL_B);
            bar.add(copy);
            bar.add(Box.createHorizontalStrut(6));
            Ui.Btn reveal = new Ui.Btn(Lang.t("Показати в теці"), Ui.Kind.GHOST,
                    () -> reveal(current().file()));
            reveal.fixed(150, 36).font(Theme.SMALL_B);
            bar.add(reveal);
            bar.add(Box.createHorizontalStrut(6));
            Ui.Btn del = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER, this::delete);
            del.fixed(112, 36).font(Theme.SMALL_B);
            bar.add(del);
            bar.add(Box.createHorizontalStrut(6));
            Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST,
                    () -> dialog.dispose());
            close.fixed(104, 36).font(Theme.SMALL_B);
            bar.add(close);
            body.add(bar, BorderLayout.SOUTH);

            // Defaults to 1000×700 when there is no owner with a width, otherwise 88% of the
            // owner's width and 90% of its height.
            int ownW = 1000, ownH = 700;
            if (owner != null && owner.getWidth() > 0) {
                ownW = (int) (owner.getWidth() * 0.88);
                ownH = (int) (owner.getHeight() * 0.90);
            }
            // не більше за екран власника, не менше 760×520
            Rectangle screen = owner != null && owner.getGraphicsConfiguration() != null
                    ? owner.getGraphicsConfiguration().getBounds() : new Rectangle(0, 0, 1280, 800);
            // For example, a 1600×1000 owner on a 1920×1080 screen gives 1408×900; a tiny owner is
            // raised to 760×520.
            int w = Math.max(760, Math.min(ownW, screen.width - 40));
            int h = Math.max(520, Math.min(ownH, screen.height - 40));
            dialog = Dialogs.custom(owner, Lang.t("Скріншот"), body, w, h);
            // The title label is used only if the content pane has a BorderLayout with a JLabel in
            // the north; otherwise title stays null and show skips the numbering.
            if (dialog.getContentPane().getLayout() instanceof BorderLayout bl
                    && bl.getLayoutComponent(BorderLayout.NORTH) instanceof JLabel t) title = t;

            JComponent root = dialog.getRootPane();
            // WHEN_IN_FOCUSED_WINDOW makes the arrows, Delete and Ctrl+C work whichever component
            // in the dialog has focus.
            root.registerKeyboardAction(e -> step(-1), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            root.registerKeyboardAction(e -> step(1), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            root.registerKeyboardAction(e -> delete(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Ctrl+C — скопіювати кадр
            root.registerKeyboardAction(e -> copy(), KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

            // Filling the stage before the dialog appears means it opens showing a frame or
            // thumbnail straight away.
            show();
            dialog.setVisible(true);
            // After setVisible returns, shutdownNow interrupts pending reads, and their callbacks
            // see isShutdown and skip the stage; the frame cache is then released.
            loader.shutdownNow();
            recent.clear();
        }

        private Screenshots.Shot current() {
            return list.get(index);
        }

        /**
         * Moves past either end are ignored, with no wrap-around; for example, step(-1) at index 0
         * does nothing.
         */
        private void step(int dir) {
            int n = index + dir;
            if (n < 0 || n >= list.size()) return;
            index = n;
            show();
        }

        private void show() {
            Screenshots.Shot shot = current();
            // Tags this showing, so a read that finishes after the user has flipped on is not
            // displayed.
            final int my = ++shown;
            if (title != null) title.setText(Lang.t("Скріншот") + "   " + (index + 1) + " / " + list.size());
            name.setText(shot.file().getFileName().toString());
            // The nav buttons are disabled at the ends of the list.
            prev.setOn(index > 0);
            next.setOn(index < list.size() - 1);

            // повний кадр з пам'яті одразу, інакше мініатюра, поки читається повний
            BufferedImage cached = recent.get(shot.file());
            // A cache hit shows the full frame with no preview. A miss shows the cached thumbnail
            // as a preview while the full frame is read.
            stage.set(cached, cached != null ? null : Screenshots.cached(shot, THUMB_W, THUMB_H), false);
            meta.setText(describe(shot, cached));
            // Even on a cache hit the next frame is still preloaded.
            if (cached != null) { preload(index + 1); return; }

            loader.execute(() -> {
                BufferedImage img = Screenshots.read(shot.file());
                Ui.later(() -> {
                    // The frame is cached even when stale, so flipping back to it later is
                    // instant.
                    if (img != null) remember(shot.file(), img);
                    if (my != shown || loader.isShutdown()) return; // користувач уже перегорнув далі або закрив перегляд
                    // Keeps the current preview, so a failed read shows the thumbnail with the
                    // error text over it.
                    stage.set(img, stage.preview, img == null);
                    meta.setText(describe(shot, img));
                    // Preloads only forward, the direction the list is most often browsed.
                    preload(index + 1);
                });
            });
        }

        /** Наперед прочитати наступний кадр. */
        private void preload(int at) {
            if (at < 0 || at >= list.size()) return;
            Screenshots.Shot next = list.get(at);
            // Already cached frames are not read again.
            if (recent.containsKey(next.file())) return;
            loader.execute(() -> {
                BufferedImage img = Screenshots.read(next.file());
                // Only successful reads are cached; a failure is left for show to report.
                if (img != null) Ui.later(() -> remember(next.file(), img));
            });
        }

        /**
         * put marks the file as most recent. The loop then evicts from the least recent end while
         * the pixel total is over budget and more than one entry remains, skipping the frame on
         * screen. For example, three 3840×2160 frames total 24.9 M pixels, so the oldest
         * non-current one goes, leaving 16.6 M.
         */
        private void remember(Path file, BufferedImage img) {
            recent.put(file, img);
            long pixels = 0;
            for (BufferedImage b : recent.values()) pixels += (long) b.getWidth() * b.getHeight();
            // найстаріші йдуть першими; поточний кадр не викидаємо
            for (Iterator<Map.Entry<Path, BufferedImage>> it = recent.entrySet().iterator();
                 pixels > RECENT_PIXELS && recent.size() > 1 && it.hasNext();) {
                Map.Entry<Path, BufferedImage> eldest = it.next();
                if (eldest.getKey().equals(current().file())) continue;
                pixels -= (long) eldest.getValue().getWidth() * eldest.getValue().getHeight();
                it.remove();
            }
        }

        /**
         * The resolution is known only once a full image exists; without one the line starts at
         * the file size.
         */
        private String describe(Screenshots.Shot shot, BufferedImage img) {
            return (img == null ? "" : img.getWidth() + " × " + img.getHeight() + "   ·   ")
                    + Theme.humanBytes(shot.size()) + "   ·   " + shot.buildName() + "   ·   "
                    + when(shot.modified());
        }

        // ----------------------------------------------------------------------------- дії

        private void copy() {
            // Uses the cached full frame when there is one, otherwise reads it on the loader,
            // queued behind any pending reads. The clipboard call runs through Ui.later, and a
            // RuntimeException from it is logged as the clipboard being busy.
            Screenshots.Shot shot = current();
            BufferedImage img = recent.get(shot.file());
            loader.execute(() -> {
                BufferedImage using = img != null ? img : Screenshots.read(shot.file());
                Ui.later(() -> {
                    if (using == null) {
                        log.accept(Lang.t("Не вдалося прочитати скріншот: ") + shot.file().getFileName());
                        return;
                    }
                    try {
                        Screenshots.copyImageToClipboard(using);
                        log.accept(Lang.t("Скріншот скопійовано в буфер обміну: ") + shot.file().getFileName());
                        stage.flash();
                    } catch (RuntimeException e) {
                        log.accept(Lang.t("Буфер обміну зайнятий іншою програмою: ") + e.getMessage());
                    }
                });
            });
        }

        /**
         * Asks for confirmation in the dialog first, then deletes on its own thread so a slow
         * trash operation does not block the UI.
         */
        private void delete() {
            Screenshots.Shot shot = current();
            if (!Dialogs.confirm(dialog,
                    Lang.t("Видалити скріншот?"),
                    shot.file().getFileName() + "   ·   " + Theme.humanBytes(shot.size()) + "\n\n"
                            + Lang.t("Файл піде в кошик, якщо система його має, — звідти його ще можна повернути."),
                    Lang.t("Видалити"))) return;

            Thread t = new Thread(() -> {
                String error = null;
                try { Screenshots.delete(shot.file()); }
                catch (Exception e) { error = e.getMessage() == null ? e.toString() : e.getMessage(); }
                final String err = error;
                Ui.later(() -> {
                    if (err != null) {
                        log.accept(Lang.t("Не вдалося видалити скріншот: ") + err);
                        Dialogs.info(dialog, Lang.t("Не вдалося видалити"), err);
                        return;
                    }
                    log.accept(Lang.t("Скріншот видалено: ") + shot.file().getFileName());
                    // Drops the cached frame, updates the panel's grid through removeShot, and
                    // then the viewer's own list copy.
                    recent.remove(shot.file());
                    ScreenshotsPanel.this.removeShot(shot);
                    list.remove(shot);
                    if (list.isEmpty()) { dialog.dispose(); return; }
                    // For example, with 7 shots, deleting the one at index 6 leaves 6, and index
                    // becomes 5.
                    index = Math.min(index, list.size() - 1); // прибрали останній — показуємо попередній
                    show();
                });
            }, "screenshot-delete");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Виділити файл у провіднику Windows; інакше відкрити його теку. */
    private void reveal(Path file) {
        // On Windows, explorer.exe is asked to select the file. If the process cannot start, or on
        // any other system, the parent folder is opened through BackupsDialog.
        if (OS.WINDOWS) {
            try {
                new ProcessBuilder("explorer.exe", "/select,", file.toAbsolutePath().toString()).start();
                return;
            } catch (Exception ignored) { }
        }
        BackupsDialog.open(file.getParent(), log);
    }

    /** Полотно перегляду: кадр вписаний по центру, кнопки гортання по боках. */
    private static final class Stage extends JComponent {
        /**
         * full is drawn in preference to preview; set() replaces both together.
         */
        private BufferedImage full, preview;
        private boolean failed;
        // зменшена копія повного кадру під поточний розмір полотна
        private BufferedImage scaled, scaledFrom;
        private long flashUntil;

        Stage() { setOpaque(false); }

        void set(BufferedImage full, BufferedImage preview, boolean failed) {
            this.full = full;
            this.preview = preview;
            this.failed = failed;
            repaint();
        }

        /** Коротко підсвітити рамку кадру. */
        void flash() {
            // Outlines the frame for 450 ms; the one-shot 470 ms timer repaints just after that,
            // so the outline is cleared.
            flashUntil = System.currentTimeMillis() + 450;
            repaint();
            Timer timer = new Timer(470, e -> repaint());
            timer.setRepeats(false);
            timer.start();
        }

        /**
         * Each nav button is 44×44, vertically centred and 14 px from its side edge.
         */
        @Override public void doLayout() {
            int h = getHeight();
            for (Component c : getComponents()) {
                if (c instanceof Nav nav) {
                    int size = 44;
                    c.setBounds(nav.left ? 14 : getWidth() - size - 14, (h - size) / 2, size, size);
                }
            }
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.mix(Theme.INPUT, Color.BLACK, Theme.DARK ? .35f : .04f));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            BufferedImage img = full != null ? full : preview;
            if (img != null) {
                // Fits the image with a 12 px margin on every side. For example, a 1920×1080 image
                // on a 1000×600 stage scales by 0.508 to 976×549, placed at (12, 25).
                double scale = Math.min((double) (w - 24) / img.getWidth(), (double) (h - 24) / img.getHeight());
                int dw = Math.max(1, (int) Math.round(img.getWidth() * scale));
                int dh = Math.max(1, (int) Math.round(img.getHeight() * scale));
                int x = (w - dw) / 2, y = (h - dh) / 2;
                // розмір у пікселях пристрою (з урахуванням масштабу екрана)
                double device = Math.abs(g.getTransform().getScaleX());
                int pw = Math.max(1, (int) Math.round(dw * device));
                int ph = Math.max(1, (int) Math.round(dh * device));
                BufferedImage src = img;
                // Only a full frame larger than its device size is pre-shrunk with scaleSteps;
                // previews and smaller images go straight to bicubic drawImage.
                if (full != null && pw < img.getWidth()) {
                    if (scaled == null || scaledFrom != full || scaled.getWidth() != pw || scaled.getHeight() != ph) {
                        scaled = Screenshots.scaleSteps(full, pw, ph);
                        scaledFrom = full;
                    }
                    src = scaled;
                }
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                Shape prev = g.getClip();
                // Clips to a rounded rectangle of the drawn size so the frame's corners are
                // rounded.
                g.clip(new RoundRectangle2D.Float(x, y, dw, dh, 8, 8));
                g.drawImage(src, x, y, dw, dh, null);
                g.setClip(prev);
                if (System.currentTimeMillis() < flashUntil) {
                    g.setColor(Theme.alpha(Theme.ACCENT, 200));
                    g.setStroke(new BasicStroke(3f));
                    g.draw(new RoundRectangle2D.Float(x - 1.5f, y - 1.5f, dw + 3, dh + 3, 10, 10));
                }
            } else {
                landscape(g, w / 2, h / 2 - 8, Theme.alpha(Theme.TEXT_DIM, 120));
            }
            // Shows the text when a read failed, or when neither a full frame nor a preview exists
            // yet; a preview waiting for its full frame shows no text.
            if (failed || full == null && img == null) {
                g.setFont(Theme.SMALL);
                g.setColor(Theme.TEXT_DIM);
                String s = failed ? Lang.t("Не вдалося прочитати") : Lang.t("Відкриваємо…");
                g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2f, h / 2f + 28);
            }
            g.dispose();
        }
    }

    /** Кругла кнопка-стрілка для гортання; вимкнена — напівпрозора. */
    private static final class Nav extends JComponent {
        /**
         * Picks the side in Stage.doLayout and the direction of the chevron.
         */
        final boolean left;
        private final Runnable action;
        private boolean hover, on = true;

        Nav(boolean left, Runnable action) {
            this.left = left;
            this.action = action;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                @Override public void mouseReleased(MouseEvent e) {
                    // A disabled button ignores clicks; hover still changes its state, but the
                    // colours only react when it is enabled.
                    if (on && contains(e.getPoint())) action.run();
                }
            });
        }

        void setOn(boolean on) {
            this.on = on;
            setCursor(Cursor.getPredefinedCursor(on ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int d = Math.min(getWidth(), getHeight());
            // A disabled button is painted at 30% opacity.
            if (!on) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            g.setColor(hover && on ? Theme.alpha(Theme.CARD_HOVER, 240) : Theme.alpha(Theme.CARD, 200));
            g.fillOval(0, 0, d - 1, d - 1);
            g.setColor(hover && on ? Theme.alpha(Theme.ACCENT, 160) : Theme.LINE);
            g.drawOval(0, 0, d - 1, d - 1);

            g.setColor(hover && on ? Theme.TEXT : Theme.TEXT_SOFT);
            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The chevron is shifted 1 px toward its direction and sized from the diameter; for
            // example, d 44 gives r 6.
            int cx = d / 2 + (left ? -1 : 1), cy = d / 2, r = d / 7;
            java.awt.geom.GeneralPath v = new java.awt.geom.GeneralPath();
            if (left) { v.moveTo(cx + r * .6, cy - r * 1.3); v.lineTo(cx - r * .7, cy); v.lineTo(cx + r * .6, cy + r * 1.3); }
            else { v.moveTo(cx - r * .6, cy - r * 1.3); v.lineTo(cx + r * .7, cy); v.lineTo(cx - r * .6, cy + r * 1.3); }
            g.draw(v);
            g.dispose();
        }
    }
}
