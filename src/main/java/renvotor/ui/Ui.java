/*
 * Builds the launcher's custom-painted Swing widgets and a few window helpers. Most widgets paint
 * on a copy of the Graphics, smoothed through Theme, and read Theme colours at paint time, so a
 * theme change shows on the next repaint. Several animate with a 16 ms Swing timer that moves a
 * float part of the way to a target and stops itself once it is close. The weather backdrop
 * installs a repaint manager when it is constructed; that manager marks the backdrop's cached
 * snapshot stale whenever a component under it is dirtied, so animation ticks can reuse the
 * snapshot until then. Static helpers wrap a view in a thin-scrollbar scroll pane and let an
 * undecorated frame be dragged, maximised and resized from its edges.
 */
package renvotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicScrollBarUI;

import renvotor.core.look.Mood;

/**
 * Factory and primitives for the launcher's themed, anti-aliased components.
 */
public final class Ui {

    /**
     * Private constructor: the class is only a holder for nested widget types and static helpers.
     */
    private Ui() {}

    /** A rounded, themed surface with optional inner padding, anti-aliased. */
    public static class Card extends JComponent {
        /**
         * Setting this or border to null through the fluent setters skips that layer in
         * paintComponent.
         */
        private Color bg = Theme.CARD;
        private Color border = Theme.LINE;
        private int radius = Theme.RADIUS;

        public Card() {
            setLayout(new BorderLayout());
            setOpaque(false);
        }

        /**
         * The fluent setters return this so calls can be chained; they change only fields read at
         * paint time and request no repaint.
         */
        public Card bg(Color c) { bg = c; return this; }
        public Card border(Color c) { border = c; return this; }
        public Card radius(int r) { radius = r; return this; }
        /**
         * Padding is an empty border, so BorderLayout children are inset while the painted rounded
         * shape still covers the full bounds.
         */
        public Card pad(int t, int l, int b, int r) {
            setBorder(BorderFactory.createEmptyBorder(t, l, b, r));
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy so the smoothing hints and stroke set here do not leak into the
            // painting of children.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            if (bg != null) {
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), radius, radius));
            }
            if (border != null) {
                g2.setColor(border);
                g2.setStroke(new BasicStroke(1f));
                // The half-pixel offset puts the 1 px stroke on pixel centres, and width-1 and
                // height-1 keep the right and bottom edges inside the bounds.
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, radius, radius));
            }
            g2.dispose();
        }
    }

    /**
     * Full-viewport animated weather backdrop: rain streaks, falling snow, drifting clouds or
     * low fog, drawn over a cached snapshot of the content that sits on it.
     * <p>
     * The content is rendered into {@code snapshot} only when it changed (reported through
     * {@link Weathered}); weather-only frames blit the snapshot and draw the weather on top.
     * While the window is inactive no live weather is drawn.
     */
    public static class Backdrop extends JComponent {
        /** ~30fps animation tick. */
        private static final int FRAME_MS = 1000 / 30;

        /**
         * The pre-rendered still background, rebuilt by paintComponent only when the size, device
         * scale, accent or glow colour changes; baseW, baseH, baseScale, baseAccent and baseGlow
         * record what it was built for.
         */
        private BufferedImage base;
        /**
         * Device-resolution image of the background plus every child, rendered in paint and reused
         * by weather-only frames while it is clean and the right size.
         */
        private BufferedImage snapshot;
        private int baseW, baseH;
        private double baseScale = 1.0;
        private Color baseAccent, baseGlow;

        /** Set when content under the backdrop changed and the cached snapshot is stale. */
        private volatile boolean contentDirty = true;
        /** True only while {@link #tick()} paints a weather frame. */
        private boolean animatingFrame;

        /** One rain drop or snow flake. */
        private static final class Drop {
            /**
             * speed is vertical px per frame, drift the horizontal px per frame for rain, len the
             * streak length, size the stroke width or flake diameter, and phase drives the snow
             * sway.
             */
            float x, y, speed, len, drift, size, phase;
        }

        private static final class Cloud {
            /**
             * w and h are the cloud's extent in px, speed its horizontal px per frame (negative
             * moves left), alpha its peak opacity from 0 to 1, and phase the fog bob.
             */
            float x, y, w, h, speed, alpha, phase;
        }

        private final List<Drop> drops = new ArrayList<>();
        private final List<Cloud> clouds = new ArrayList<>();
        private Mood.Scene scene = Mood.Scene.NONE;
        private final Random random = new Random();
        /**
         * Wall-clock time in ms up to which the lightning wash is drawn; it starts at 0, so
         * nothing flashes until a storm sets it.
         */
        private long flashUntil;
        private final Timer anim;
        /**
         * Time of the last snapshot re-render allowed while dirty, used by tick to throttle those
         * re-renders.
         */
        private long lastFullAt;

        /** True once a weather frame has painted since the last wipe. */
        private boolean painted;

        /**
         * Installing the repaint manager here puts it in place before any content is added under
         * the backdrop; the timer is only created, and is started in addNotify.
         */
        public Backdrop() {
            setLayout(new BorderLayout());
            // opaque: it paints its whole area itself
            setOpaque(true);
            setBackground(Theme.BG);
            Weathered.install();
            anim = new Timer(FRAME_MS, e -> tick());
        }

        /**
         * The timer runs only while the backdrop is in a displayable hierarchy; removeNotify stops
         * it so a detached backdrop keeps no timer firing.
         */
        @Override
        public void addNotify() {
            super.addNotify();
            anim.start();
        }

        @Override
        public void removeNotify() {
            anim.stop();
            super.removeNotify();
        }

        /** Called when content under the backdrop was dirtied, the snapshot is stale. */
        void contentChanged() {
            contentDirty = true;
        }

        /** Advance the weather on Swing's timer and paint immediately. */
        private void tick() {
            // Ticks that arrive while the backdrop is off screen do nothing at all, not even a
            // scene check.
            if (!isShowing()) return;
            // Theme.SCENE is polled every tick. On a change the particles are cleared so the next
            // advance refills them with the new scene's kind, the timer delay follows the scene,
            // and wipe forces a full repaint.
            if (scene != Theme.SCENE) {
                scene = Theme.SCENE;
                drops.clear();
                clouds.clear();
                anim.setDelay(frameMs());
                wipe();
            }
            // With no scene nothing moves, but the timer keeps ticking at 200 ms so a later scene
            // change is still noticed.
            if (scene == Mood.Scene.NONE) return;
            Window window = SwingUtilities.getWindowAncestor(this);
            // Only one wipe happens per deactivation because wipe clears painted; after that each
            // tick returns early here until the window is active again.
            if (window != null && !window.isActive()) {
                // inactive window: clear the live weather once, then stay still
                if (painted) wipe();
                return;
            }
            long now = System.currentTimeMillis();
            // A stale snapshot makes this frame re-render all content. Example: with content
            // dirtied on every 33 ms tick, only about every fifth tick passes; the skipped ticks
            // also skip advance, so the weather pauses rather than skipping ahead.
            if (contentDirty) {
                // re-rendering the whole content snapshot is costly: at most every 160 ms
                if (now - lastFullAt < 160L) return;
                lastFullAt = now;
            }
            advance();
            // paintImmediately paints synchronously, so animatingFrame is true only during this
            // paint; that lets paint tell its own frames apart from ordinary Swing repaints.
            animatingFrame = true;
            paintImmediately(0, 0, getWidth(), getHeight());
            animatingFrame = false;
            painted = true;
        }

        /** Drop the live weather from screen and force a fresh snapshot through a normal repaint. */
        private void wipe() {
            // Setting contentDirty and going through a normal repaint (animatingFrame false) makes
            // paint render a fresh snapshot; resetting lastFullAt also makes the next dirty tick
            // wait 160 ms.
            painted = false;
            contentDirty = true;
            lastFullAt = System.currentTimeMillis();
            repaint();
        }

        /** How often the live animation refreshes. */
        private int frameMs() {
            // Only tick calls this, when the scene changes; the result becomes the animation
            // timer's delay.
            return switch (scene) {
                case RAIN, HEAVY_RAIN, STORM, SNOW -> 33;   // ~30fps: plenty for rain/flurries
                case FOG, CLOUDS, SUN -> 66;                // ~15fps: slow drifting motion, saves paint cost
                default -> 200;                             // cheap tick just to follow look changes
            };
        }

        /**
         * Target population per scene; advance trims or tops up the list to this count before
         * moving anything.
         */
        private int dropCount() {
            return switch (scene) {
                case RAIN -> 110; case HEAVY_RAIN -> 260; case STORM -> 300; case SNOW -> 140;
                default -> 0;
            };
        }

        /**
         * Target number of clouds or fog banks per scene; advance keeps the list at this size.
         */
        private int cloudCount() {
            return switch (scene) { case FOG -> 7; case CLOUDS -> 5; case SUN -> 2; default -> 0; };
        }

        private boolean snowy() { return scene == Mood.Scene.SNOW; }

        private boolean foggy() { return scene == Mood.Scene.FOG; }

        /**
         * Moves drops and clouds one frame forward, after topping up or trimming them to the
         * scene's counts; storms occasionally trigger a lightning flash.
         */
        private void advance() {
            // newDrop and newCloud spread their positions over w and h, so nothing is spawned or
            // moved before the component has a real size.
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            while (drops.size() > dropCount()) drops.remove(drops.size() - 1);
            while (drops.size() < dropCount()) drops.add(newDrop(w, h, true));
            while (clouds.size() > cloudCount()) clouds.remove(clouds.size() - 1);
            while (clouds.size() < cloudCount()) clouds.add(newCloud(w, h, clouds.size()));

            // Snow sways by a sine of its phase, at most 0.6 px per frame, while rain moves by its
            // constant drift. A drop that falls below h plus its length is recycled in place with
            // fresh values spawned above the top; its phase is kept.
            for (Drop d : drops) {
                d.y += d.speed;
                d.phase += 0.06f;
                d.x += snowy() ? (float) Math.sin(d.phase) * 0.6f : d.drift;
                if (d.y > h + d.len) {
                    Drop replacement = newDrop(w, h, false);
                    d.x = replacement.x; d.y = replacement.y; d.speed = replacement.speed;
                    d.len = replacement.len; d.drift = replacement.drift; d.size = replacement.size;
                }
                // Horizontal wrap within the same band newDrop uses, -20 to w+20: shifting by w+40
                // moves a drop leaving one side to the matching spot on the other, e.g. x=-21 on
                // an 800 px width becomes 819.
                if (d.x < -20) d.x += w + 40;
                if (d.x > w + 20) d.x -= w + 40;
            }
            // A cloud wraps only after it is fully off the side it is moving towards; the sign of
            // speed decides which edge is checked.
            for (Cloud c : clouds) {
                c.x += c.speed;
                c.phase += 0.004f;
                if (c.speed > 0 && c.x - c.w > w) c.x = -c.w;
                if (c.speed < 0 && c.x + c.w < 0) c.x = w + c.w;
            }
            // One chance in 140 per frame; at the 33 ms storm rate that averages one flash about
            // every 4.6 s, each lasting 120 ms.
            if (scene == Mood.Scene.STORM && random.nextInt(140) == 0) flashUntil = System.currentTimeMillis() + 120;
        }

        /**
         * anywhereVertically is true when topping up, so a newly filled scene already covers the
         * whole height; recycled drops start 10 to 70 px above the top instead. x always spans -20
         * to w+20 and phase 0 to about 2π.
         */
        private Drop newDrop(int w, int h, boolean anywhereVertically) {
            Drop d = new Drop();
            d.x = random.nextFloat() * (w + 40) - 20;
            d.y = anywhereVertically ? random.nextFloat() * h : -random.nextFloat() * 60 - 10;
            d.phase = random.nextFloat() * 6.28f;
            if (snowy()) {
                d.speed = 0.6f + random.nextFloat() * 1.2f;   // px/frame
                d.size = 1.4f + random.nextFloat() * 2.2f;
                d.len = 0;
                d.drift = 0;
            } else {
                // Every non-snow scene other than RAIN, i.e. HEAVY_RAIN and STORM, counts as
                // heavy. Example: light rain falls 11 to 19 px per frame with 11 to 21 px streaks;
                // heavy rain falls 16 to 24 px with 16 to 26 px streaks.
                boolean heavy = scene != Mood.Scene.RAIN;
                d.speed = (heavy ? 16f : 11f) + random.nextFloat() * 8f;
                d.len = (heavy ? 16f : 11f) + random.nextFloat() * 10f;
                d.drift = heavy ? -2.4f : -1.6f;              // rain falls slightly left (wind)
                d.size = 0.8f + random.nextFloat() * 0.9f;
            }
            return d;
        }

        /**
         * index matters only for fog, where it sets a depth layer. Example: index 0 gives depth 0
         * to 0.086, so y is about 0.30h to 0.36h and alpha 0.09 to 0.099; index 6 gives depth
         * 0.857 to 0.943, so y is about 0.92h to 0.98h and alpha about 0.18.
         */
        private Cloud newCloud(int w, int h, int index) {
            Cloud c = new Cloud();
            c.phase = random.nextFloat() * 6.28f;
            if (foggy()) {
                // fog: large, slow masses layered over the lower part of the window
                c.w = w * (0.75f + random.nextFloat() * 0.85f);
                c.h = h * (0.10f + random.nextFloat() * 0.16f);
                float depth = (index + random.nextFloat() * 0.6f) / 7f;
                c.y = h * (0.30f + depth * 0.72f);
                // x is drawn from -c.w to w, so some banks start partly off the left edge.
                c.x = random.nextFloat() * (w + c.w) - c.w;
                c.speed = (random.nextBoolean() ? 1 : -1) * (0.10f + random.nextFloat() * 0.30f);
                c.alpha = 0.09f + depth * 0.10f;
            } else {
                // Ordinary clouds are 35 to 80 percent of the width, flattened to 0.32 of their
                // width, placed in the top 45 percent, and always drift right.
                c.w = w * (0.35f + random.nextFloat() * 0.45f);
                c.h = c.w * 0.32f;
                c.x = random.nextFloat() * (w + c.w) - c.w;
                c.y = h * random.nextFloat() * 0.45f;
                c.speed = 0.05f + random.nextFloat() * 0.15f;
                c.alpha = 0.07f;
            }
            return c;
        }

        /**
         * Reads the horizontal scale of the current transform, which on a scaled display includes
         * the device scale. Anything other than Graphics2D, or a scale of 0.01 or less, counts as
         * 1.
         */
        private static double scaleOf(Graphics g) {
            if (!(g instanceof Graphics2D g2)) return 1.0;
            AffineTransform tx = g2.getTransform();
            double s = tx == null ? 1.0 : Math.abs(tx.getScaleX());
            return s <= 0.01 ? 1.0 : s;
        }

        /**
         * Renders the backdrop and its content into the snapshot unless this is a weather frame
         * with a clean snapshot of the right size, blits the snapshot, then draws the weather
         * over it.
         */
        @Override
        public void paint(Graphics g) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // snapshot is kept at device resolution
            double devScale = scaleOf(g);
            // Example: a 800x500 backdrop at device scale 1.5 keeps a 1200x750 snapshot; the max
            // with 1 avoids a zero-size image.
            int userW = Math.max(1, (int) Math.round(w * devScale));
            int userH = Math.max(1, (int) Math.round(h * devScale));
            // Reuse is allowed only on a tick-driven frame whose snapshot is clean and matches the
            // current device size; every other paint re-renders it.
            boolean sound = animatingFrame && !contentDirty && snapshot != null
                    && snapshot.getWidth() == userW && snapshot.getHeight() == userH;
            // The image is reallocated only on a size change; otherwise the old pixels are
            // overwritten, which works because paintComponent fills the whole area opaquely.
            if (!sound) {
                if (snapshot == null || snapshot.getWidth() != userW || snapshot.getHeight() != userH) {
                    snapshot = new BufferedImage(userW, userH, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D gg = snapshot.createGraphics();
                gg.scale(devScale, devScale);
                gg.setClip(0, 0, w, h);
                // super.paint runs paintComponent, the border and all children into the scaled
                // snapshot graphics, so content is captured at device resolution and clipped to
                // the logical bounds.
                super.paint(gg);
                gg.dispose();
                contentDirty = false;
            }
            // Drawing at logical size w by h lets the device transform map the snapshot back one
            // pixel to one pixel.
            g.drawImage(snapshot, 0, 0, w, h, null);
            if (scene == Mood.Scene.NONE) return;
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Layer order: fog gradient, then clouds, then rain or snow, then the lightning wash
            // on top of everything.
            paintFog(g2, w, h);
            paintClouds(g2, w, h);
            paintDrops(g2, w, h);
            paintFlash(g2, w, h);
            g2.dispose();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Called from the snapshot render in paint, so the scale read here is the device scale
            // applied to the snapshot graphics and the cached base matches it.
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            double scale = scaleOf(g);
            // Colours are compared with equals, so a new Color object with the same value does not
            // force a rebuild; the first call always rebuilds because base is null.
            if (base == null || baseW != w || baseH != h || baseScale != scale
                    || !Theme.ACCENT.equals(baseAccent) || !Theme.GLOW.equals(baseGlow)) {
                base = renderBase(w, h, scale);
                baseW = w;
                baseH = h;
                baseScale = scale;
                baseAccent = Theme.ACCENT;
                baseGlow = Theme.GLOW;
            }
            g.drawImage(base, 0, 0, w, h, null);
        }

        /** The pre-rendered still: flat base plus two ambient halos, redone per size, scale and accent colours. */
        private BufferedImage renderBase(int w, int h, double scale) {
            // The buffer is rounded to device pixels with a minimum of 1, then drawn into in
            // logical coordinates through the scale below.
            BufferedImage img = new BufferedImage(Math.max(1, (int) Math.round(w * scale)),
                    Math.max(1, (int) Math.round(h * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();
            // draw in logical coordinates onto a device-resolution buffer
            g2.scale(scale, scale);
            Theme.smooth(g2);
            g2.setColor(Theme.BG);
            g2.fillRect(0, 0, w, h);
            // two soft ambient halos
            float r = Math.max(w, h) * 0.9f;
            g2.setPaint(new RadialGradientPaint(new Point(w - w / 5, h / 6), r,
                    new float[]{0f, 1f}, new Color[]{Theme.alpha(Theme.ACCENT, 26), Theme.alpha(Theme.BG, 0)}));
            g2.fillRect(0, 0, w, h);
            g2.setPaint(new RadialGradientPaint(new Point(w / 6, h), r * 0.8f,
                    new float[]{0f, 1f}, new Color[]{Theme.alpha(Theme.GLOW, 22), Theme.alpha(Theme.BG, 0)}));
            g2.fillRect(0, 0, w, h);
            g2.dispose();
            return img;
        }

        /** Picks the dark- or light-theme weather tint. */
        private static Color tone(int dark, int light) {
            // The int arguments are RGB with no alpha, so the Color is opaque; callers apply their
            // own alpha through Theme.alpha.
            return new Color(Theme.DARK ? dark : light);
        }

        private void paintFog(Graphics2D g2, int w, int h) {
            if (!foggy()) return;
            // Vertical wash from transparent at 15 percent of the height to alpha 54 at the
            // bottom; above the start point the non-cyclic gradient keeps its start colour.
            Color metric = tone(0xC9D6DC, 0x7C8B99);
            g2.setPaint(new GradientPaint(0, h * 0.15f, Theme.alpha(metric, 0), 0, h, Theme.alpha(metric, 54)));
            g2.fillRect(0, 0, w, h);
        }

        private void paintClouds(Graphics2D g2, int w, int h) {
            if (clouds.isEmpty()) return;
            // Sun clouds use the theme glow colour; fog and ordinary clouds use their own dark- or
            // light-theme tints.
            Color metric = scene == Mood.Scene.SUN ? Theme.GLOW
                    : foggy() ? tone(0xD5E0E6, 0x8B9AA6) : tone(0xB8C6D6, 0x7F93AB);
            for (Cloud c : clouds) {
                // fog banks bob gently; clouds don't
                float bob = foggy() ? (float) Math.sin(c.phase) * h * 0.012f : 0;
                // Each cloud is an oval c.w wide and 2*c.h tall centred on (cx, cy), filled with a
                // radial fade from c.alpha to transparent. Example: alpha 0.07 gives 17 out of 255
                // at the centre. The radius never goes below 8 px.
                int cx = (int) (c.x + c.w / 2);
                int cy = (int) (c.y + bob);
                g2.setPaint(new RadialGradientPaint(new Point(cx, cy), Math.max(8f, c.w / 2),
                        new float[]{0f, 1f},
                        new Color[]{Theme.alpha(metric, (int) (c.alpha * 255)), Theme.alpha(metric, 0)}));
                g2.fillOval((int) c.x, (int) (cy - c.h), (int) c.w, (int) (c.h * 2));
            }
        }

        private void paintDrops(Graphics2D g2, int w, int h) {
            if (drops.isEmpty()) return;
            // Flake sizes from 1.4 to 3.6 are truncated to whole pixels, so flakes are 1 to 3 px
            // ovals.
            if (snowy()) {
                // snow: round flakes in one bright colour
                g2.setColor(Theme.alpha(tone(0xE8F2FF, 0x93AECB), 170));
                for (Drop d : drops) {
                    g2.fillOval((int) d.x, (int) d.y, (int) d.size, (int) d.size);
                }
                return;
            }
            Color rainTone = tone(0xCFE4F5, 0x5A7F9E);
            for (Drop d : drops) {
                // Thicker streaks are more opaque: size 1.0 gives alpha 115. Each streak slants by
                // 1.6 times the drift, e.g. about 3.8 px left for heavy rain.
                int alpha = (int) Math.min(165, 60 + d.size * 55);
                g2.setColor(Theme.alpha(rainTone, alpha));
                g2.setStroke(new BasicStroke(d.size));
                g2.drawLine((int) d.x, (int) d.y, (int) (d.x + d.drift * 1.6f), (int) (d.y + d.len));
            }
        }

        private void paintFlash(Graphics2D g2, int w, int h) {
            // Drawn while the current time is at or before flashUntil, so each flash shows on
            // every frame painted in its 120 ms window.
            if (System.currentTimeMillis() > flashUntil) return;
            // lightning wash, stronger on the light theme
            g2.setColor(Theme.DARK ? Theme.alpha(new Color(0xD9E6FF), 26) : Theme.alpha(new Color(0x8FB4E8), 60));
            g2.fillRect(0, 0, w, h);
        }
    }

    /**
     * A {@link RepaintManager} that tells the weather backdrop about every region invalidated
     * under it, so its cached content snapshot is marked stale. The repaint itself is passed on
     * unchanged.
     */
    static final class Weathered extends RepaintManager {
        /**
         * The static flag makes only the first backdrop replace Swing's current repaint manager;
         * later backdrops share that one manager, and synchronized keeps two constructions from
         * both installing.
         */
        private static boolean installed;
        static synchronized void install() { if (!installed) { installed = true; RepaintManager.setCurrentManager(new Weathered()); } }

        /**
         * The backdrop's own dirty regions are not forwarded because any paint that is not one of
         * its animation frames re-renders the snapshot anyway. The call is passed on to the normal
         * manager in every case.
         */
        @Override
        public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
            if (!(component instanceof Backdrop)) {
                Backdrop backdrop = backdropOf(component);
                if (backdrop != null) backdrop.contentChanged();
            }
            super.addDirtyRegion(component, x, y, w, h);
        }

        /**
         * Walks up the parent chain, starting with the component itself, and returns the nearest
         * Backdrop, or null when the component is not under one.
         */
        private static Backdrop backdropOf(Component c) {
            for (Component t = c; t != null; t = t.getParent()) {
                if (t instanceof Backdrop b) return b;
            }
            return null;
        }
    }

    /**
     * Visual style of a Btn; paintComponent picks fill, outline and text colour from it.
     */
    public enum Kind { PRIMARY, SOFT, GHOST, DANGER }

    /** An anti-aliased, themed button with hover fade and optional disabled state. */
    public static class Btn extends JComponent {
        private String text;
        private Kind kind;
        private Runnable action;
        /**
         * Eased hover amount from 0 to 1, driven by the anim timer; on holds whether the button is
         * enabled.
         */
        private float hover;
        private boolean hovered, pressed;
        private boolean on = true;
        private int hPad = 18;
        private int height = 36;
        private Font font = Theme.BODY_B;
        private final Timer anim;

        public Btn(String text, Kind kind, Runnable action) {
            this.text = text;
            this.kind = kind;
            this.action = action;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each 16 ms tick moves hover 28 percent of the way to its target and stops within
            // 0.02. Example: from 0 towards 1 it reads 0.28, 0.48, 0.63 and stops after about 12
            // ticks, roughly 200 ms. The target is 0 while the button is off.
            anim = new Timer(16, e -> {
                float target = hovered && on ? 1f : 0f;
                if (Math.abs(hover - target) < 0.02f) {
                    hover = target;
                    ((Timer) e.getSource()).stop();
                } else {
                    hover += (target - hover) * 0.28f;
                }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; anim.start(); }
                // Leaving clears pressed, so dragging out of the button and releasing elsewhere
                // never fires the action.
                @Override public void mouseExited(MouseEvent e) { hovered = false; pressed = false; anim.start(); }
                // A disabled button records no press, which is what blocks its action on release.
                @Override public void mousePressed(MouseEvent e) { if (on) { pressed = true; repaint(); } }
                // The action runs only when the press started here, the button is still on, and
                // the release point is inside the bounds; the repaint request comes first so the
                // pressed look clears.
                @Override public void mouseReleased(MouseEvent e) {
                    boolean fire = pressed;
                    pressed = false;
                    repaint();
                    if (fire && on && contains(e.getPoint()) && Btn.this.action != null) Btn.this.action.run();
                }
            });
        }

        /**
         * The font feeds both getPreferredSize and paintComponent.
         */
        public Btn font(Font f) { this.font = f; return this; }

        /**
         * height and hPad drive the computed preferred and maximum sizes, unless explicit sizes
         * were set with fixed or setPreferredSize.
         */
        public Btn size(int height, int hPad) { this.height = height; this.hPad = hPad; return this; }

        /**
         * Pins minimum, preferred and maximum to w by h, after which the overridden size getters
         * return these instead of computing.
         */
        public Btn fixed(int w, int h) {
            this.height = h;
            Dimension d = new Dimension(w, h);
            setMinimumSize(d);
            setPreferredSize(d);
            setMaximumSize(d);
            return this;
        }

        /**
         * revalidate is needed because the computed preferred width depends on the text.
         */
        public void setText(String text) { this.text = text; revalidate(); repaint(); }

        public String getText() { return text; }

        public void setAction(Runnable action) { this.action = action; }

        public void setKind(Kind kind) { this.kind = kind; repaint(); }

        /**
         * Disabling also swaps the cursor; paintComponent then draws the button at 45 percent
         * opacity.
         */
        public void setOn(boolean on) {
            this.on = on;
            setCursor(Cursor.getPredefinedCursor(on ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }

        public boolean isOn() { return on; }

        @Override
        public Dimension getPreferredSize() {
            // Example: a label 60 px wide with hPad 18 gives 96 by 36.
            if (isPreferredSizeSet()) return super.getPreferredSize();
            FontMetrics fm = getFontMetrics(font);
            return new Dimension(fm.stringWidth(text) + hPad * 2, height);
        }

        @Override
        public Dimension getMaximumSize() {
            // Lets box layouts stretch the button horizontally while keeping its height.
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            // Half the height, capped at 22, so buttons up to 44 px tall are full pills; a 36 px
            // button gets arc 18.
            int arc = Math.min(h / 2, 22);
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0, 0, w, h, arc, arc);
            // While pressed a small negative amount replaces hover; PRIMARY clamps it to 0, so a
            // pressed primary button shows its plain gradient.
            float t = pressed ? -0.15f : hover;
            if (!on) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));

            switch (kind) {
                case PRIMARY -> {
                    // The halo shape extends 3 px past each side and 5 px below, with alpha up to
                    // 60 at full hover.
                    if (on && hover > 0.02f) {
                        g2.setColor(Theme.alpha(Theme.ACCENT, (int) (60 * hover)));
                        g2.fill(new RoundRectangle2D.Float(-3, -1, w + 6, h + 6, arc + 6, arc + 6));
                    }
                    // Both gradient ends are mixed up to 18 percent towards white at full hover.
                    Color a = Theme.mix(Theme.ACCENT, Color.WHITE, Math.max(0, t) * 0.18f);
                    Color c = Theme.mix(Theme.ACCENT_2, Color.WHITE, Math.max(0, t) * 0.18f);
                    g2.setPaint(new GradientPaint(0, 0, a, w, h, c));
                    g2.fill(shape);
                    g2.setColor(Theme.INK);
                }
                case SOFT -> {
                    g2.setColor(Theme.mix(Theme.CARD_HOVER, Theme.CARD_ACTIVE, t));
                    g2.fill(shape);
                    g2.setColor(Theme.LINE);
                    g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, arc, arc));
                    g2.setColor(Theme.TEXT);
                }
                case GHOST -> {
                    if (t > 0.02f) {
                        g2.setColor(Theme.alpha(Theme.CARD_HOVER, (int) (200 * t)));
                        g2.fill(shape);
                    }
                    g2.setColor(Theme.mix(Theme.TEXT_SOFT, Theme.TEXT, t));
                }
                case DANGER -> {
                    g2.setColor(Theme.mix(Theme.alpha(Theme.DANGER, 34), Theme.alpha(Theme.DANGER, 70), t));
                    g2.fill(shape);
                    g2.setColor(Theme.alpha(Theme.DANGER, 130));
                    g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, arc, arc));
                    g2.setColor(Theme.DANGER);
                }
                default -> { }
            }

            g2.setFont(font);
            FontMetrics fm = g2.getFontMetrics();
            // The label is shortened to leave 6 px on each side, then centred horizontally with
            // its baseline placed so the text block is centred vertically.
            String label = Theme.ellipsis(g2, text, w - 12);
            float tx = (w - fm.stringWidth(label)) / 2f;
            float ty = (h - fm.getHeight()) / 2f + fm.getAscent();
            g2.drawString(label, tx, ty);
            g2.dispose();
        }
    }

    /** A small icon button with a hover rounded-rect. */
    public static class IconBtn extends JComponent {
        /**
         * Shapes IconBtn can draw; each is stroked from lines, arcs and rectangles in
         * paintComponent.
         */
        public enum Glyph { MIN, MAX, CLOSE, REFRESH, TRASH, FOLDER, PLUS, COPY, GEAR, CHECK, CROSS }

        private final Glyph glyph;
        private final Runnable action;
        private Color hoverBg = Theme.CARD_HOVER;
        private Color fg = Theme.TEXT_SOFT;
        private boolean hovered;

        public IconBtn(Glyph glyph, Runnable action) {
            this.glyph = glyph;
            this.action = action;
            setOpaque(false);
            // Default 30 by 26, pinned as minimum, preferred and maximum size.
            size(30, 26);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                // The action runs on a click, meaning a press and release without movement; there
                // is no pressed state or disabled check here.
                @Override public void mouseClicked(MouseEvent e) { if (action != null) action.run(); }
            });
        }

        public IconBtn colors(Color hover, Color fg) {
            this.hoverBg = hover;
            this.fg = fg;
            return this;
        }

        public IconBtn size(int w, int h) {
            Dimension d = new Dimension(w, h);
            setPreferredSize(d);
            setMaximumSize(d);
            setMinimumSize(d);
            return this;
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            if (hovered) {
                g.setColor(hoverBg);
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, 8, 8));
            }
            g.setColor(hovered ? Theme.TEXT : fg);
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = w / 2, cy = h / 2;
            // Half-extent of the glyph: a fifth of the smaller side, at least 3. Example: 30 by 26
            // gives 5, so glyphs span about 10 px around (15, 13).
            int s = Math.max(3, Math.min(w, h) / 5);
            switch (glyph) {
                case MIN -> g.drawLine(cx - s, cy, cx + s, cy);
                case MAX -> g.draw(new RoundRectangle2D.Float(cx - s, cy - s, s * 2, s * 2, 3, 3));
                case CLOSE -> {
                    g.drawLine(cx - s, cy - s, cx + s, cy + s);
                    g.drawLine(cx + s, cy - s, cx - s, cy + s);
                }
                case REFRESH -> {
                    g.drawArc(cx - s, cy - s, s * 2, s * 2, 40, 280);
                    g.drawLine(cx + s - 1, cy - s + 1, cx + s - 1, cy - 1);
                    g.drawLine(cx + s - 1, cy - s + 1, cx + 1, cy - s + 1);
                }
                case TRASH -> {
                    g.drawLine(cx - s, cy - s + 1, cx + s, cy - s + 1);
                    g.drawRect(cx - s + 1, cy - s + 1, s * 2 - 2, s * 2 - 1);
                    g.drawLine(cx - 1, cy - 1, cx - 1, cy + s - 2);
                    g.drawLine(cx + 1, cy - 1, cx + 1, cy + s - 2);
                }
                case FOLDER -> {
                    g.drawLine(cx - s, cy - s + 1, cx - 1, cy - s + 1);
                    g.drawRect(cx - s, cy - s + 2, s * 2, s * 2 - 2);
                }
                case PLUS -> {
                    g.drawLine(cx - s, cy, cx + s, cy);
                    g.drawLine(cx, cy - s, cx, cy + s);
                }
                case COPY -> {
                    g.drawRect(cx - s, cy - s, s + 3, s + 3);
                    g.drawRect(cx - s + 3, cy - s + 3, s + 3, s + 3);
                }
                // The gear uses fixed pixel sizes rather than s: a 6 px ring with six spokes 60
                // degrees apart reaching from 4 to 6.5 px out.
                case GEAR -> {
                    g.drawOval(cx - 3, cy - 3, 6, 6);
                    for (int i = 0; i < 6; i++) {
                        double a = Math.PI * i / 3;
                        g.drawLine((int) (cx + Math.cos(a) * 4), (int) (cy + Math.sin(a) * 4),
                                (int) (cx + Math.cos(a) * 6.5), (int) (cy + Math.sin(a) * 6.5));
                    }
                }
                case CHECK -> {
                    g.drawLine(cx - s, cy, cx - 1, cy + s - 1);
                    g.drawLine(cx - 1, cy + s - 1, cx + s, cy - s + 1);
                }
                case CROSS -> {
                    g.drawLine(cx - s, cy - s, cx + s, cy + s);
                    g.drawLine(cx + s, cy - s, cx - s, cy + s);
                }
                default -> { }
            }
            g.dispose();
        }
    }

    /** A themed text field with a rounded fill, focus ring and placeholder. */
    public static class Field extends JTextField {
        /**
         * Shown only while the field is empty; an empty placeholder draws nothing.
         */
        private String placeholder = "";

        public Field(String placeholder, int columns) {
            super(columns);
            this.placeholder = placeholder;
            // With opacity off the text UI does not fill its own background, so the rounded fill
            // painted first stays visible.
            setOpaque(false);
            setBackground(Theme.INPUT);
            setForeground(Theme.TEXT);
            setCaretColor(Theme.ACCENT);
            setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
            setSelectedTextColor(Theme.TEXT);
            setFont(Theme.BODY);
            setBorder(BorderFactory.createEmptyBorder(9, 13, 9, 13));
        }

        public void setPlaceholder(String p) { this.placeholder = p; repaint(); }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setColor(Theme.INPUT);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
            g2.setColor(hasFocus() ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 10, 10));
            g2.dispose();
            // The rounded fill and ring are drawn before super.paintComponent so the text, caret
            // and selection paint on top of them.
            super.paintComponent(g);
            if (getText().isEmpty() && !placeholder.isEmpty()) {
                Graphics2D g3 = (Graphics2D) g.create();
                Theme.smooth(g3);
                g3.setColor(Theme.TEXT_DIM);
                g3.setFont(getFont());
                FontMetrics fm = g3.getFontMetrics();
                Insets in = getInsets();
                // The placeholder sits at the left inset with its baseline centred vertically,
                // matching where typed text begins.
                int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                g3.drawString(placeholder, in.left, y);
                g3.dispose();
            }
        }

        @Override
        public Dimension getMaximumSize() {
            // Stretches horizontally in box layouts but keeps the preferred height.
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /** A segmented control, choose one of N labels, with a sliding accent pill. */
    public static class Segment extends JComponent {
        private final String[] items;
        private int selected;
        /**
         * Fractional index of the sliding pill, eased towards selected by the timer.
         */
        private float pos;
        private Consumer<Integer> onChange;
        private final Timer anim;

        public Segment(String[] items, int selected) {
            this.items = items;
            this.selected = selected;
            // Starting pos at selected means the pill appears in place with no initial slide.
            this.pos = selected;
            setOpaque(false);
            setPreferredSize(new Dimension(220, 34));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each tick moves pos 30 percent of the remaining distance and snaps within 0.01, then
            // stops the timer.
            anim = new Timer(16, e -> {
                if (Math.abs(pos - this.selected) < 0.01f) {
                    pos = this.selected;
                    ((Timer) e.getSource()).stop();
                } else {
                    pos += (this.selected - pos) * 0.3f;
                }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // Maps the press x to a cell index, clamped to the valid range. Example: width
                    // 220 with 3 items and x=150 gives 450/220 = 2.
                    int i = Math.min(items.length - 1,
                            Math.max(0, e.getX() * items.length / Math.max(1, getWidth())));
                    setSelected(i, true);
                }
            });
        }

        public void onChange(Consumer<Integer> c) { onChange = c; }

        public int getSelected() { return selected; }

        /**
         * Reselecting the current item is ignored; fire=false lets callers change the selection
         * without running the onChange callback.
         */
        public void setSelected(int i, boolean fire) {
            if (i == selected) return;
            selected = i;
            anim.start();
            if (fire && onChange != null) onChange.accept(i);
        }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h / 2f, h / 2f));
            g.setColor(Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, h / 2f, h / 2f));
            // Each item gets an equal cell; the pill is inset 3 px inside its cell, and a label is
            // drawn in INK once the pill is within half a cell of it.
            float cell = (float) w / items.length;
            g.setPaint(new GradientPaint(0, 0, Theme.ACCENT, w, h, Theme.ACCENT_2));
            g.fill(new RoundRectangle2D.Float(pos * cell + 3, 3, cell - 6, h - 6, (h - 6) / 2f, (h - 6) / 2f));
            g.setFont(Theme.BODY_B);
            FontMetrics fm = g.getFontMetrics();
            for (int i = 0; i < items.length; i++) {
                float cx = cell * i + cell / 2;
                g.setColor(Math.abs(pos - i) < 0.5f ? Theme.INK : Theme.TEXT_SOFT);
                float ty = (h - fm.getHeight()) / 2f + fm.getAscent();
                g.drawString(items[i], cx - fm.stringWidth(items[i]) / 2f, ty);
            }
            g.dispose();
        }
    }

    /** An animated on/off switch. */
    public static class Toggle extends JComponent {
        private boolean value;
        /**
         * Knob position from 0 (off) to 1 (on), eased towards value.
         */
        private float pos;
        private Consumer<Boolean> onChange;
        private final Timer anim;

        public Toggle(boolean value) {
            this.value = value;
            this.pos = value ? 1 : 0;
            setOpaque(false);
            setPreferredSize(new Dimension(44, 24));
            setMinimumSize(new Dimension(44, 24));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            anim = new Timer(16, e -> {
                float target = this.value ? 1f : 0f;
                if (Math.abs(pos - target) < 0.01f) {
                    pos = target;
                    ((Timer) e.getSource()).stop();
                } else {
                    pos += (target - pos) * 0.3f;
                }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                // Every press flips the value and fires onChange.
                @Override public void mousePressed(MouseEvent e) { set(!Toggle.this.value, true); }
            });
        }

        public void onChange(Consumer<Boolean> c) { onChange = c; }

        public boolean get() { return value; }

        /**
         * Setting the current value again does nothing, so neither the animation nor the callback
         * runs.
         */
        public void set(boolean v, boolean fire) {
            if (v == value) return;
            value = v;
            anim.start();
            if (fire && onChange != null) onChange.accept(v);
        }

        /**
         * The switch never stretches beyond its preferred size unless a maximum size is set.
         */
        @Override public Dimension getMaximumSize() { return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize(); }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.mix(Theme.INPUT, Theme.ACCENT_DARK, pos));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setColor(Theme.mix(Theme.LINE, Theme.ACCENT, pos));
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, h, h));
            // The knob is h-8 px and travels from x=4 to w-k-4. Example: 44 by 24 gives a 16 px
            // knob moving from 4 to 24.
            int k = h - 8;
            g.setColor(Theme.mix(Theme.TEXT_DIM, Theme.ACCENT, pos));
            g.fillOval((int) (4 + pos * (w - k - 8)), 4, k, k);
            g.dispose();
        }
    }

    /** A slider, a themed range input with an accent fill and dot thumb. */
    public static class Slider extends JComponent {
        private int min, max, value, step;
        private Consumer<Integer> onChange;
        /**
         * Drags update the value only after a press started here.
         */
        private boolean dragging;

        public Slider(int min, int max, int step, int value) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.value = value;
            setOpaque(false);
            setPreferredSize(new Dimension(240, 28));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { dragging = true; apply(e.getX()); }
                @Override public void mouseReleased(MouseEvent e) { dragging = false; }
                @Override public void mouseDragged(MouseEvent e) { if (dragging) apply(e.getX()); }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        /**
         * The track runs from 8 px to width-8 px; the fraction is rounded to the nearest multiple
         * of step counted from zero, then clamped to min and max. Example: min 2, max 10, step 4
         * at t=0.5 gives 6/4 rounded to 2, so 8.
         */
        private void apply(int x) {
            float t = Math.max(0f, Math.min(1f, (x - 8f) / Math.max(1f, getWidth() - 16f)));
            int raw = Math.round((min + t * (max - min)) / step) * step;
            set(Math.max(min, Math.min(max, raw)), true);
        }

        public void onChange(Consumer<Integer> c) { onChange = c; }

        public int get() { return value; }

        /**
         * Does not clamp or snap v; only apply does that. Equal values are ignored, so dragging
         * within one step fires nothing.
         */
        public void set(int v, boolean fire) {
            if (v == value) return;
            value = v;
            repaint();
            if (fire && onChange != null) onChange.accept(v);
        }

        /**
         * Leaves value untouched and fires nothing; only the painted fill changes.
         */
        public void setRange(int min, int max) { this.min = min; this.max = max; repaint(); }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), cy = getHeight() / 2;
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(8, cy - 3, w - 16, 6, 6, 6));
            // The max with 1 avoids dividing by zero when min equals max.
            float t = (float) (value - min) / Math.max(1, max - min);
            g.setPaint(new GradientPaint(8, 0, Theme.ACCENT, w, 0, Theme.ACCENT_2));
            g.fill(new RoundRectangle2D.Float(8, cy - 3, (w - 16) * t, 6, 6, 6));
            int tx = (int) (8 + (w - 16) * t);
            // The thumb is a 22 px translucent accent halo under a 14 px white dot, centred on the
            // fill's end.
            g.setColor(Theme.alpha(Theme.ACCENT, 60));
            g.fillOval(tx - 11, cy - 11, 22, 22);
            g.setColor(Color.WHITE);
            g.fillOval(tx - 7, cy - 7, 14, 14);
            g.dispose();
        }
    }

    /** A toggleable chip. */
    public static class Chip extends JComponent {
        private final String text;
        /**
         * Public fields: callers may read or write selected and set onToggle directly, but a
         * direct write to selected does not repaint.
         */
        public boolean selected;
        public Runnable onToggle;
        private boolean hovered;

        public Chip(String text, boolean selected) {
            this.text = text;
            this.selected = selected;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                // The press flips selected before onToggle runs, so the callback sees the new
                // state; it takes no argument and must read the field.
                @Override public void mousePressed(MouseEvent e) {
                    Chip.this.selected = !Chip.this.selected;
                    repaint();
                    if (onToggle != null) onToggle.run();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            if (isPreferredSizeSet()) return super.getPreferredSize();
            FontMetrics fm = getFontMetrics(Theme.SMALL_B);
            // Width is the label plus 12 px on each side; height is fixed at 26.
            return new Dimension(fm.stringWidth(text) + 24, 26);
        }

        @Override public Dimension getMaximumSize() { return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize(); }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            // Four fill states: selected or not, each with a stronger variant while hovered.
            g.setColor(selected ? Theme.alpha(Theme.ACCENT, hovered ? 60 : 42)
                    : hovered ? Theme.CARD_HOVER : Theme.alpha(Theme.CARD, 160));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setColor(selected ? Theme.alpha(Theme.ACCENT, 170) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, h, h));
            g.setFont(Theme.SMALL_B);
            g.setColor(selected ? Theme.ACCENT : Theme.TEXT_SOFT);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2f, (h - fm.getHeight()) / 2f + fm.getAscent());
            g.dispose();
        }
    }

    /** A rounded progress bar: determinate (value 0..1) or indeterminate shimmer. */
    public static class Bar extends JComponent {
        /**
         * Negative means indeterminate; a new bar starts at -1 but its timer is not running, so it
         * draws only the track until setValue is called.
         */
        private float value = -1;
        private float shimmer;
        private final Timer anim;

        public Bar() {
            setOpaque(false);
            setPreferredSize(new Dimension(200, 6));
            // shimmer climbs 0.02 every 30 ms from -0.6 to 1.6, about 110 ticks or 3.3 s per
            // sweep, then jumps back.
            anim = new Timer(30, e -> {
                shimmer += 0.02f;
                if (shimmer > 1.6f) shimmer = -0.6f;
                repaint();
            });
        }

        /**
         * A negative value starts the shimmer, keeping an already running timer; any other value
         * stops it and shows a determinate fill.
         */
        public void setValue(float v) {
            this.value = v;
            if (v < 0) { if (!anim.isRunning()) anim.start(); } else anim.stop();
            repaint();
        }

        /**
         * Stops any shimmer and shows an empty determinate bar.
         */
        public void idle() { anim.stop(); value = 0; repaint(); }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setPaint(new GradientPaint(0, 0, Theme.ACCENT, w, 0, Theme.ACCENT_2));
            if (value >= 0) {
                // Values above 1 are capped at full width, and the fill is never narrower than h,
                // so even 0 shows a round dot.
                g.fill(new RoundRectangle2D.Float(0, 0, Math.max(h, w * Math.min(1, value)), h, h, h));
            } else {
                // The shimmer band is 28 percent of the width, slid from fully off the left to
                // past the right and cut at the track ends. Example: width 200 at shimmer 0.5 puts
                // the band at 72 to 128.
                float bw = w * 0.28f;
                float x = shimmer * (w + bw) - bw;
                float left = Math.max(0, x), right = Math.min(w, x + bw);
                if (right > left) g.fill(new RoundRectangle2D.Float(left, 0, right - left, h, h, h));
            }
            g.dispose();
        }
    }

    /** A panel that tracks the viewport width (for cards inside a scroll pane). */
    public static class Column extends JPanel implements Scrollable {
        public Column() {
            super(new BorderLayout());
            setOpaque(false);
        }

        /**
         * The viewport asks for the panel's own preferred size.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 24; }

        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step scrolls the visible height minus 40 px of overlap, never less than 48
            // px.
            return Math.max(48, visibleRect.height - 40);
        }

        /**
         * Tracking the width makes children lay out to the viewport width so only vertical
         * scrolling happens; height is not tracked so tall content scrolls.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** A scroll pane with the launcher's themed thin scrollbar and no horizontal bar. */
    public static JScrollPane scroll(JComponent view) {
        // The pane, viewport and bar are all non-opaque so the backdrop shows through the scrolled
        // content.
        JScrollPane sp = new JScrollPane(view);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(24);
        sp.getVerticalScrollBar().setUI(new ThinScrollBarUI());
        sp.getVerticalScrollBar().setOpaque(false);
        // A 10 px wide vertical bar; the thumb itself is inset 2 px inside it when painted.
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        return sp;
    }

    /** A paint-only themed scrollbar: rounded thumb, no arrow buttons, transparent track. */
    public static class ThinScrollBarUI extends BasicScrollBarUI {
        @Override protected void configureScrollBarColors() {
            // The transparent track colour together with the empty paintTrack leaves only the
            // thumb visible.
            thumbColor = Theme.CARD_ACTIVE;
            trackColor = new Color(0, 0, 0, 0);
        }

        /**
         * Zero-size buttons remove the arrow buttons while still satisfying the BasicScrollBarUI
         * layout.
         */
        @Override protected JButton createDecreaseButton(int o) { return zeroButton(); }

        @Override protected JButton createIncreaseButton(int o) { return zeroButton(); }

        private JButton zeroButton() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) { }

        /**
         * Nothing is drawn for an empty thumb rectangle; while dragging the thumb switches to the
         * dim text colour.
         */
        @Override
        protected void paintThumb(Graphics g0, JComponent c, Rectangle r) {
            if (r.isEmpty()) return;
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            g.setColor(isDragging ? Theme.TEXT_DIM : Theme.CARD_ACTIVE);
            g.fill(new RoundRectangle2D.Float(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 6, 6));
            g.dispose();
        }
    }

    /** borderless icon/zero-size button helper */
    private static class JButton extends javax.swing.JButton {
        /**
         * This private class shares the Swing name, so every JButton written in this file,
         * including the return types of the scrollbar button factories, means this borderless
         * subclass; those overrides stay valid through covariant returns.
         */
        JButton() {
            setBorder(null);
            setOpaque(false);
            setContentAreaFilled(false);
        }
    }

    /** make a frameless window draggable by a component. */
    public static void installWindowDrag(Frame frame, JComponent dragArea) {
        // One-element array used as a mutable holder that both listeners share: the press point
        // inside dragArea.
        final Point[] off = {null};
        dragArea.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { off[0] = e.getPoint(); }

            @Override public void mouseClicked(MouseEvent e) {
                // A double-click on the drag area maximises or restores the frame.
                if (e.getClickCount() == 2) toggleMaximise(frame);
            }
        });
        dragArea.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                if (off[0] == null) return;
                // No dragging while maximised; otherwise the frame's top-left follows the cursor's
                // screen position minus the press offset, so the grabbed point stays under the
                // pointer.
                if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) return;
                Point p = e.getLocationOnScreen();
                frame.setLocation(p.x - off[0].x, p.y - off[0].y);
            }
        });
    }

    /** maximize / restore the frame. */
    public static void toggleMaximise(Frame frame) {
        // Any state other than exactly MAXIMIZED_BOTH is treated as restored, so this call
        // maximises it.
        frame.setExtendedState(frame.getExtendedState() == Frame.MAXIMIZED_BOTH
                ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
    }

    /**
     * make an undecorated frame resizable from its edges: register the four edge strips +
     * four corners.
     */
    public static void installResize(Frame frame, JComponent root) {
        // Width in px of the edge band, inside root's bounds, that starts a resize.
        final int B = 6;
        MouseAdapter ma = new MouseAdapter() {
            private int mode;
            private Point grab;
            private java.awt.Rectangle start;

            // Returns a bit mask of the edges under p; corners combine bits, e.g. 5 for north-west
            // and 10 for south-east, and 0 means the interior.
            private int detect(Point p, int w, int h) {
                int m = 0;
                if (p.x <= B) m |= 1;      // west
                if (p.x >= w - B) m |= 2;  // east
                if (p.y <= B) m |= 4;      // north
                if (p.y >= h - B) m |= 8;  // south
                return m;
            }

            @Override public void mouseMoved(MouseEvent e) {
                // While maximised the cursor is left as it is and no resize cursor is shown.
                if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) return;
                int m = detect(e.getPoint(), root.getWidth(), root.getHeight());
                root.setCursor(Cursor.getPredefinedCursor(cursorFor(m)));
            }

            @Override public void mouseExited(MouseEvent e) { root.setCursor(Cursor.getDefaultCursor()); }

            // Mode is fixed at press time, so the edge being dragged cannot change mid-drag; start
            // and grab capture the bounds and pointer so every drag step is computed from the
            // press, not from the last step.
            @Override public void mousePressed(MouseEvent e) {
                mode = frame.getExtendedState() == Frame.MAXIMIZED_BOTH ? 0
                        : detect(e.getPoint(), root.getWidth(), root.getHeight());
                grab = e.getLocationOnScreen();
                start = frame.getBounds();
            }

            @Override public void mouseReleased(MouseEvent e) { mode = 0; }

            // Example: a 1000 px wide frame at x=100 with its west edge dragged 200 px right gives
            // width 800; the minimum raises it to 900 and sets x to 200, keeping the east edge at
            // 1100.
            @Override public void mouseDragged(MouseEvent e) {
                if (mode == 0 || grab == null) return;
                Point p = e.getLocationOnScreen();
                int dx = p.x - grab.x, dy = p.y - grab.y;
                java.awt.Rectangle r = new java.awt.Rectangle(start);
                // Minimum frame size enforced on every resize step.
                final int minW = 900, minH = 560;
                if ((mode & 1) != 0) { r.x += dx; r.width -= dx; }
                if ((mode & 2) != 0) { r.width += dx; }
                if ((mode & 4) != 0) { r.y += dy; r.height -= dy; }
                if ((mode & 8) != 0) { r.height += dy; }
                if (r.width < minW) { r.width = minW; r.x = start.x + start.width - minW; }
                if (r.height < minH) { r.height = minH; r.y = start.y + start.height - minH; }
                // the west/north edges stay put unless they are the ones being dragged
                if ((mode & 1) == 0) r.x = start.x;
                if ((mode & 4) == 0) r.y = start.y;
                // validate lays out the new bounds right away, during the drag.
                frame.setBounds(r);
                frame.validate();
            }

            // Maps the edge mask from detect to the matching resize cursor; any other mask gets
            // the default cursor.
            private int cursorFor(int m) {
                return switch (m) {
                    case 4 -> Cursor.N_RESIZE_CURSOR;
                    case 8 -> Cursor.S_RESIZE_CURSOR;
                    case 1 -> Cursor.W_RESIZE_CURSOR;
                    case 2 -> Cursor.E_RESIZE_CURSOR;
                    case 5 -> Cursor.NW_RESIZE_CURSOR;
                    case 6 -> Cursor.NE_RESIZE_CURSOR;
                    case 9 -> Cursor.SW_RESIZE_CURSOR;
                    case 10 -> Cursor.SE_RESIZE_CURSOR;
                    default -> Cursor.DEFAULT_CURSOR;
                };
            }
        };
        // The same adapter is registered for both button and motion events so it can see presses,
        // moves and drags.
        root.addMouseListener(ma);
        root.addMouseMotionListener(ma);
    }

    /** Run a task later on the EDT. */
    public static void later(Runnable r) { SwingUtilities.invokeLater(r); }
}
