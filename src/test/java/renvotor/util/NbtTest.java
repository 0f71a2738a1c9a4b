/*
 * Writes a small gzip-compressed NBT file by hand and checks what Nbt.read gives back. Each tag is
 * a type byte, a name and a payload, and each compound ends with a 0 byte. The test reads strings,
 * nested compounds, every numeric type and a list, with array tags in between that the reader must
 * step over. It also checks that missing or wrong-type tags fall back to the given defaults.
 */
package renvotor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NbtTest {

    /** A gzip'd level.dat-like file: nested compounds, a list, every numeric kind, skipped arrays. */
    @Test
    void readsGzipCompound(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("level.dat");
        // DataOutputStream writes big-endian values, and writeUTF writes a two-byte length
        // followed by modified UTF-8, which is the string encoding NBT uses.
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            // The root compound has an empty name; the data sits in its child compound Data.
            o.writeByte(10); o.writeUTF("");
            o.writeByte(10); o.writeUTF("Data");
            // A byte array: a four-byte count, then the bytes. The later reads only pass if the
            // reader skips exactly these three bytes.
            o.writeByte(7); o.writeUTF("blob"); o.writeInt(3); o.write(new byte[]{1, 2, 3});
            o.writeByte(8); o.writeUTF("LevelName"); o.writeUTF("Світ");
            o.writeByte(10); o.writeUTF("Version");
            o.writeByte(8); o.writeUTF("Name"); o.writeUTF("1.21.4");
            // This 0 closes Version; the two at the end close Data and then the root.
            o.writeByte(0);
            o.writeByte(4); o.writeUTF("RandomSeed"); o.writeLong(-4_000_000_000_123L);
            o.writeByte(1); o.writeUTF("Difficulty"); o.writeByte(3);
            o.writeByte(2); o.writeUTF("s"); o.writeShort(-5);
            o.writeByte(3); o.writeUTF("XpLevel"); o.writeInt(30);
            o.writeByte(5); o.writeUTF("Health"); o.writeFloat(17.5f);
            o.writeByte(11); o.writeUTF("ints"); o.writeInt(2); o.writeInt(1); o.writeInt(2);
            o.writeByte(12); o.writeUTF("longs"); o.writeInt(1); o.writeLong(9);
            // A list header: the element type (6, double), then a count of 3, then the bare
            // payloads with no type or name each.
            o.writeByte(9); o.writeUTF("Pos"); o.writeByte(6); o.writeInt(3);
            o.writeDouble(1.5); o.writeDouble(64); o.writeDouble(-3.25);
            o.writeByte(0);
            o.writeByte(0);
        }
        Nbt data = Nbt.read(file).get("Data");
        assertTrue(data.exists());
        assertEquals("Світ", data.get("LevelName").string("?"));
        assertEquals("1.21.4", data.get("Version").get("Name").string(""));
        assertEquals(-4_000_000_000_123L, data.get("RandomSeed").asLong(0));
        assertEquals(3, data.get("Difficulty").asInt(2));
        assertEquals(-5, data.get("s").asInt(0));
        assertEquals(30, data.get("XpLevel").asInt(0));
        // 17.5 is exact as a float, so widening to double compares equal.
        assertEquals(17.5, data.get("Health").number(20));
        List<Nbt> pos = data.get("Pos").list();
        assertEquals(3, pos.size());
        assertEquals(-3.25, pos.get(2).number(0));

        // Missing or wrong-kind tags give the defaults, and chains never hit null.
        assertFalse(data.get("nope").get("deeper").exists());
        // A string tag read as a number gives the default, not an exception.
        assertEquals(7, data.get("LevelName").asInt(7));
        assertEquals("d", data.get("XpLevel").string("d"));
        assertEquals(0, data.get("LevelName").list().size());
        assertEquals(0L, data.get("WorldGenSettings").get("seed").asLong(0L));
    }
}
