package renvotor.core.skins;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Побачення скінів: проста проєкція фігурки з коробочок на площину — без
 * 3D-движка, тільки мінімальна лінійна алгебра і програмне замальовування граней.
 *
 * Скін — розгортка 64×64: коробочки голови, тулуба, рук і ніг плюс другий шар
 * ({@code overlay}), кожна грань замальовується своєю ділянкою розгортки.
 * До грані застосовано базове затінення.
 */
public final class SkinRender {

    private SkinRender() {
    }

    /** Освітлення грані — без нього коробочка виглядала б пласким силуетом. */
    private enum Side {
        TOP(1.0f), BOTTOM(0.55f), FRONT(0.87f), BACK(0.80f), RIGHT(0.71f), LEFT(0.71f);

        final float light;

        Side(float light) {
            this.light = light;
        }
    }

    /**
     * Грань коробочки. Модельні координати: одиниця = піксель, вісь Y вгору,
     * підошви на 0, голова на 24, лице дивиться на +Z.
     *
     * <p>{@code origin} — кут грані, від нього розходиться параметризація
     * {@code origin + a*edgeU + b*edgeV} ({@code a,b ∈ [0,1]}).
     */
    private record Face(double[] origin, double[] edgeU, double[] edgeV,
                        int u, int v, int uWidth, int vHeight,
                        Side side, boolean overlay) {
    }

    /** Модель скіна в модельних координатах — за шириною рук. */
    private static List<Face> model(Skin.Model model) {
        int arm = model.armWidth();
        List<Face> faces = new ArrayList<>();

        // голова 8×8×8, Y 24..32
        box(faces, -4, 24, -4, 8, 8, 8, 0, 0, false);
        box(faces, -4, 24, -4, 8, 8, 8, 32, 0, true);
        // тулуб 8×12×4, Y 12..24
        box(faces, -4, 12, -2, 8, 12, 4, 16, 16, false);
        box(faces, -4, 12, -2, 8, 12, 4, 16, 32, true);
        // права рука: x < 0, довжина 12, ширина arm
        box(faces, -4 - arm, 12, -2, arm, 12, 4, 40, 16, false);
        box(faces, -4 - arm, 12, -2, arm, 12, 4, 40, 32, true);
        // ліва рука: x > 0
        box(faces, 4, 12, -2, arm, 12, 4, 32, 48, false);
        box(faces, 4, 12, -2, arm, 12, 4, 48, 48, true);
        // нога права
        box(faces, -4, 0, -2, 4, 12, 4, 0, 16, false);
        box(faces, -4, 0, -2, 4, 12, 4, 0, 32, true);
        // нога ліва
        box(faces, 0, 0, -2, 4, 12, 4, 16, 48, false);
        box(faces, 0, 0, -2, 4, 12, 4, 0, 48, true);

        return faces;
    }

    /** Коробочка {@code w×h×d} з куточком на {@code (x,y,z)}, розгортка від {@code (u,v)}. */
    private static void box(List<Face> out, double x, double y, double z,
                            int w, int h, int d, int u, int v, boolean overlay) {
        // другий шар на 0.5 більший з кожного боку, щоб не злипатися з тілом;
        // на розгортці він має такий самий розмір, як і перший
        double grow = overlay ? 0.5 : 0.0;
        // Growing by 0.5 on each side moves the corner by 0.5 and adds 1 to every size. The 8-wide
        // head overlay becomes 9 wide, starting at -4.5.
        x -= grow;
        y -= grow;
        z -= grow;
        double ww = w + grow * 2;
        double hh = h + grow * 2;
        double dd = d + grow * 2;

        // протилежний кут коробочки
        double x1 = x + ww, y1 = y + hh, z1 = z + dd;
        // Texture layout along U: the right side sits at u, front at u+d, left at u+d+w and back
        // at u+2d+w, all from v+d. Top and bottom sit above them at v. Texture sizes use the
        // ungrown w, h and d. edgeV runs down from the top corner, so b = 0 reads the top texture
        // row.
        add(out, new double[]{x, y1, z1}, new double[]{ww, 0, 0}, new double[]{0, -hh, 0},
                u + d, v + d, w, h, Side.FRONT, overlay);
        add(out, new double[]{x1, y1, z}, new double[]{-ww, 0, 0}, new double[]{0, -hh, 0},
                u + d + w + d, v + d, w, h, Side.BACK, overlay);
        add(out, new double[]{x, y1, z}, new double[]{0, 0, dd}, new double[]{0, -hh, 0},
                u, v + d, d, h, Side.RIGHT, overlay);
        add(out, new double[]{x1, y1, z1}, new double[]{0, 0, -dd}, new double[]{0, -hh, 0},
                u + d + w, v + d, d, h, Side.LEFT, overlay);
        add(out, new double[]{x, y1, z}, new double[]{ww, 0, 0}, new double[]{0, 0, dd},
                u + d, v, w, d, Side.TOP, overlay);
        add(out, new double[]{x, y, z1}, new double[]{ww, 0, 0}, new double[]{0, 0, -dd},
                u + d + w, v, w, d, Side.BOTTOM, overlay);
    }

    private static void add(List<Face> out, double[] origin, double[] edgeU, double[] edgeV,
                            int u, int v, int uWidth, int vHeight, Side side, boolean overlay) {
        out.add(new Face(origin, edgeU, edgeV, u, v, uWidth, vHeight, side, overlay));
    }

    /**
     * @param yaw   поворот навколо вертикалі, градуси
     * @param pitch нахил, градуси
     */
    public static BufferedImage body(BufferedImage skin, Skin.Model model,
                                     int width, int height,
                                     double yaw, double pitch) {
        BufferedImage texture = normalise(skin);

        // малюємо у вдвічі більшому холсті, потім зменшуємо зі згладженням
        int bufW = Math.max(2, width) * 2;
        int bufH = Math.max(2, height) * 2;
        BufferedImage out = new BufferedImage(bufW, bufH, BufferedImage.TYPE_INT_ARGB);

        double cosY = Math.cos(Math.toRadians(yaw));
        double sinY = Math.sin(Math.toRadians(yaw));
        double cosP = Math.cos(Math.toRadians(pitch));
        double sinP = Math.sin(Math.toRadians(pitch));

        // фігурка заввишки 32 одиниці, холст вміщає 38 — із запасом,
        // щоб влізла навіть нахилена
        double scale = bufH / 38.0;
        double cx = bufW / 2.0;
        double cy = bufH / 2.0;

        List<Face> faces = model(model);
        // художнику: спочатку дальні грані, ближні поверх — без буфера
        // глибини, проте для коробок цього досить
        double[] depth = new double[faces.size()];
        List<Integer> order = new ArrayList<>();
        double[][] projO = new double[faces.size()][];
        double[][] projU = new double[faces.size()][];
        double[][] projV = new double[faces.size()][];

        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.get(i);
            double[] o = project(f.origin, cosY, sinY, cosP, sinP, scale, cx, cy);
            double[] u = project(sum(f.origin, f.edgeU), cosY, sinY, cosP, sinP, scale, cx, cy);
            double[] v = project(sum(f.origin, f.edgeV), cosY, sinY, cosP, sinP, scale, cx, cy);
            projO[i] = o;
            projU[i] = new double[]{u[0] - o[0], u[1] - o[1]};
            projV[i] = new double[]{v[0] - o[0], v[1] - o[1]};
            // This is the depth of the face centre, o + (u + v)/2. The projection is affine, so
            // the value is exact for the parallelogram.
            depth[i] = o[2] + (u[2] - o[2] + v[2] - o[2]) / 2;
            order.add(i);
        }
        // Sorted by ascending depth. Larger z is nearer the viewer, so the nearest faces are
        // painted last and cover the rest.
        order.sort((a, b) -> Double.compare(depth[a], depth[b]));

        for (int i : order) {
            Face f = faces.get(i);
            // грані, що дивляться геть, відсікаємо знаком векторного добутку
            double cross = projU[i][0] * projV[i][1] - projU[i][1] * projV[i][0];
            // Edges are wound so a face turned toward the viewer has a positive cross product in
            // screen space, where Y grows downward. For the front face at yaw 0, edgeU maps to
            // (+w, 0) and edgeV to (0, +h), giving w*h > 0. Zero means the face is seen edge-on.
            if (cross <= 0) {
                continue;
            }
            paint(out, texture, f, projO[i], projU[i], projV[i]);
        }

        // повертаємося до запитаного розміру зі згладженням
        BufferedImage scaled = new BufferedImage(Math.max(2, width), Math.max(2, height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(out, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        return scaled;
    }

    /** Модель → екранні координати (глибина — тільки для сортування). */
    private static double[] project(double[] p, double cosY, double sinY, double cosP, double sinP,
                                    double scale, double cx, double cy) {
        // точка на висоті 16 стає центром холста
        double x = p[0];
        // The figure spans Y 0..32, so 16 is its middle.
        double y = p[1] - 16;
        double z = p[2];

        // поворот навколо вертикалі
        double xr = x * cosY - z * sinY;
        double zr = x * sinY + z * cosY;
        // нахил навколо горизонтальної осі
        double yr = y * cosP - zr * sinP;
        double zr2 = y * sinP + zr * cosP;

        // Screen Y grows downward, hence the minus.
        return new double[]{cx + xr * scale, cy - yr * scale, zr2};
    }

    private static double[] sum(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    /** Замальовує паралелограм даної грані, беручи фарбу зі скіна. */
    private static void paint(BufferedImage out, BufferedImage skin, Face f,
                              double[] o, double[] u, double[] v) {
        double det = u[0] * v[1] - u[1] * v[0];
        // This also guards the divisions below. Culling already dropped det <= 0; this catches
        // tiny positive values.
        if (Math.abs(det) < 1e-6) {
            // грань видно ребром
            return;
        }

        int minX = (int) Math.floor(Math.min(Math.min(o[0], o[0] + u[0]), Math.min(o[0] + v[0], o[0] + u[0] + v[0])));
        int maxX = (int) Math.ceil(Math.max(Math.max(o[0], o[0] + u[0]), Math.max(o[0] + v[0], o[0] + u[0] + v[0])));
        int minY = (int) Math.floor(Math.min(Math.min(o[1], o[1] + u[1]), Math.min(o[1] + v[1], o[1] + u[1] + v[1])));
        int maxY = (int) Math.ceil(Math.max(Math.max(o[1], o[1] + u[1]), Math.max(o[1] + v[1], o[1] + u[1] + v[1])));
        // Clip the bounding box to the canvas so setRGB stays in range.
        minX = Math.max(0, minX);
        minY = Math.max(0, minY);
        maxX = Math.min(out.getWidth() - 1, maxX);
        maxY = Math.min(out.getHeight() - 1, maxY);

        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                // система Крамера: p = o + a*u + b*v
                double rx = px + 0.5 - o[0];
                double ry = py + 0.5 - o[1];
                double a = (rx * v[1] - ry * v[0]) / det;
                double b = (u[0] * ry - u[1] * rx) / det;
                // The upper bound is exclusive so (int)(a * uWidth) stays below uWidth. With
                // uWidth 8 and a = 0.999 the texel is column 7, never one past the face.
                if (a < 0 || a >= 1 || b < 0 || b >= 1) {
                    continue;
                }

                int tu = f.u + (int) (a * f.uWidth);
                int tv = f.v + (int) (b * f.vHeight);
                if (tu < 0 || tv < 0 || tu >= skin.getWidth() || tv >= skin.getHeight()) {
                    continue;
                }

                int argb = skin.getRGB(tu, tv);
                int alpha = argb >>> 24;
                // Overlay texels need alpha of at least 128, while base texels are drawn whenever
                // they are not fully transparent. Either way shade() writes them opaque.
                if (f.overlay ? alpha < 128 : alpha == 0) {
                    continue;
                }
                out.setRGB(px, py, shade(argb, f.side.light));
            }
        }
    }

    /** Затінює фарбу; результат завжди непрозорий. */
    private static int shade(int argb, float light) {
        int r = (int) (((argb >> 16) & 0xFF) * light);
        int g = (int) (((argb >> 8) & 0xFF) * light);
        int b = (int) ((argb & 0xFF) * light);
        // Every light factor is at most 1, so each channel stays within 0..255 and the shifts
        // never overlap.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Скін має розмір 64×32 або 64×64. */
    public static boolean looksLikeSkin(BufferedImage image) {
        if (image == null) {
            return false;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        return w == 64 && (h == 64 || h == 32);
    }

    /**
     * Приводить скін до розгортки 64×64 ARGB.
     *
     * <p>У скіна 64×32 немає лівих руки й ноги — їх дописуємо дзеркальними
     * копіями правих.
     */
    public static BufferedImage normalise(BufferedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("skin is null");
        }
        // The input itself is returned, not a copy, when it is already 64 tall and ARGB. Width is
        // not checked here.
        if (image.getHeight() == 64 && image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }

        BufferedImage full = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = full.createGraphics();
        // A 64×32 skin fills the top half. The bottom half stays transparent until the mirrors
        // fill in the left limbs.
        g.drawImage(image, 0, 0, null);
        g.dispose();

        // без альфи порожні ділянки другого шару приходять непрозорими
        if (!image.getColorModel().hasAlpha()) {
            // This runs only for sources without alpha, where empty overlay areas arrive as opaque
            // black.
            clearBlack(full);
        }

        if (image.getHeight() >= 64) {
            return full;
        }

        // {fromU, fromV, w, h, toU, toV}
        int[][] mirrors = {
                // права нога → ліва
                {4, 16, 4, 4, 20, 48},
                {8, 16, 4, 4, 24, 48},
                {0, 20, 4, 12, 24, 52},
                {4, 20, 4, 12, 20, 52},
                {8, 20, 4, 12, 16, 52},
                {12, 20, 4, 12, 28, 52},

                // права рука → ліва
                {44, 16, 4, 4, 36, 48},
                {48, 16, 4, 4, 40, 48},
                {40, 20, 4, 12, 40, 52},
                {44, 20, 4, 12, 36, 52},
                {48, 20, 4, 12, 32, 52},
                {52, 20, 4, 12, 44, 52},
        };
        // Sources lie in rows 16..31 and targets in rows 48..63, so copying within one image never
        // reads a pixel already written.
        for (int[] m : mirrors) {
            mirror(full, m[0], m[1], m[2], m[3], m[4], m[5]);
        }
        return full;
    }

    /** Ділянки другого шару на розгортці: {x, y, ширина, висота}. */
    private static final int[][] OVERLAY_AREAS = {
            {32, 0, 32, 16},
            {0, 32, 16, 16},
            {16, 32, 40, 16},
            {0, 48, 16, 16},
            {48, 48, 16, 16},
    };

    /** Робить прозорими чисто чорні пікселі в ділянках другого шару. */
    static void clearBlack(BufferedImage image) {
        for (int[] a : OVERLAY_AREAS) {
            for (int y = a[1]; y < a[1] + a[3] && y < image.getHeight(); y++) {
                for (int x = a[0]; x < a[0] + a[2] && x < image.getWidth(); x++) {
                    // Alpha is not compared; only pixels whose RGB is all zero are cleared.
                    if ((image.getRGB(x, y) & 0xFFFFFF) == 0) {
                        image.setRGB(x, y, 0);
                    }
                }
            }
        }
    }

    private static void mirror(BufferedImage image, int fromX, int fromY, int width, int height,
                               int toX, int toY) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Horizontal flip: source column 0 lands at toX + width - 1.
                image.setRGB(toX + width - 1 - x, toY + y, image.getRGB(fromX + x, fromY + y));
            }
        }
    }

    /** Обличчя: передній квадрат шару 1 плюс шар 2. */
    public static BufferedImage face(BufferedImage skin, int size) {
        BufferedImage image = normalise(skin);
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // The source square 8..16 is the front of the head in layer one. Nearest neighbour keeps
        // the pixels sharp at any size.
        g.drawImage(image, 0, 0, size, size, 8, 8, 16, 16, null);
        // шар 2 малюємо зверху
        g.drawImage(image, 0, 0, size, size, 40, 8, 48, 16, null);
        g.dispose();
        return out;
    }
}
