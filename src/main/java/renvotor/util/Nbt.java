package renvotor.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Читач NBT (формат файлів Minecraft: level.dat, playerdata/*.dat) — лише для читання.
 * Файл може бути стиснутий gzip, zlib або зовсім не стиснутий; порядок байтів — big-endian.
 *
 * <p>Пошук ніколи не повертає null: чого немає, те — «відсутній» вузол, і його читачі
 * віддають значення за замовчуванням.</p>
 */
public final class Nbt {

    private static final Nbt MISSING = new Nbt(null);

    /**
     * Byte, Short, Integer, Long, Float, Double, byte[], String, List&lt;Nbt&gt;,
     * Map&lt;String, Nbt&gt;, int[] or long[]; null for the missing node.
     */
    private final Object value;

    private Nbt(Object value) { this.value = value; }

    /** Читає файл і повертає вміст його кореневого compound. */
    public static Nbt read(Path file) throws IOException {
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(file))) {
            raw.mark(2);
            int b0 = raw.read(), b1 = raw.read();
            raw.reset();
            InputStream in;
            if (b0 == 0x1f && b1 == 0x8b) in = new GZIPInputStream(raw);
            else if (b0 == 0x78) in = new InflaterInputStream(raw); // zlib header
            else in = raw;
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            int type = data.readByte();
            if (type != 10) throw new IOException(Lang.t("Кореневий тег NBT не є compound: ") + type);
            data.readUTF(); // root name, usually empty
            return new Nbt(payload(data, 10));
        }
    }

    private static Object payload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return a;
            }
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte();
                int n = in.readInt();
                List<Nbt> list = new ArrayList<>(Math.max(0, Math.min(n, 1 << 16)));
                for (int i = 0; i < n; i++) list.add(new Nbt(payload(in, elementType)));
                return list;
            }
            case 10: {
                Map<String, Nbt> map = new LinkedHashMap<>();
                while (true) {
                    int t = in.readByte();
                    if (t == 0) return map;
                    String name = in.readUTF();
                    map.put(name, new Nbt(payload(in, t)));
                }
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default:
                throw new IOException(Lang.t("Невідомий тип тегу NBT: ") + type);
        }
    }

    /** Дочірній тег compound, або відсутній вузол. */
    public Nbt get(String name) {
        if (value instanceof Map<?, ?> map) {
            Object child = map.get(name);
            if (child != null) return (Nbt) child;
        }
        return MISSING;
    }

    /** Елементи тегу-списку; для всього іншого — порожній список. */
    @SuppressWarnings("unchecked")
    public List<Nbt> list() {
        return value instanceof List<?> l ? Collections.unmodifiableList((List<Nbt>) l) : List.of();
    }

    /** False лише для відсутнього вузла. */
    public boolean exists() { return this != MISSING; }

    /** Будь-який числовий тег як double. */
    public double number(double def) {
        return value instanceof Number n ? n.doubleValue() : def;
    }

    /** Цілочисельний тег (byte, short, int, long) як int. */
    public int asInt(int def) {
        return isInteger() ? ((Number) value).intValue() : def;
    }

    /** Цілочисельний тег (byte, short, int, long) як long. */
    public long asLong(long def) {
        return isInteger() ? ((Number) value).longValue() : def;
    }

    /** Рядковий тег. */
    public String string(String def) {
        return value instanceof String s ? s : def;
    }

    private boolean isInteger() {
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long;
    }
}
