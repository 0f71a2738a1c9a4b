package renvotor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonTest {

    /** A settings-shaped file written with pretty() and read back keeps every value exactly. */
    @Test
    void settingsFileRoundTrip(@TempDir Path dir) throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // decimal comma must not leak into the file
        Json written;
        try {
            Json played = Json.object().put("b-profile", 1_700_000_000_123L).put("a-profile", 5L);
            written = Json.object()
                    .put("language", "en").put("serverAddress", (String) null)
                    .put("ramMb", 4096).put("weatherLat", 50.45).put("weatherLon", -0.35)
                    .put("encryptAccounts", true)
                    .put("note", "Грати \"тут\"\\\n\t\u0001")
                    .put("tags", Json.array().add("x").add(7))
                    .put("playedAt", played);
            Files.writeString(dir.resolve("settings.json"), written.pretty(), StandardCharsets.UTF_8);
        } finally {
            Locale.setDefault(saved);
        }
        String text = Files.readString(dir.resolve("settings.json"), StandardCharsets.UTF_8);
        assertTrue(text.contains("50.45") && text.contains("\n  \"ramMb\": 4096"), text);
        Json read = Json.parse(text);
        assertEquals("en", read.get("language").string(""));
        assertEquals("dflt", read.get("serverAddress").string("dflt"));
        assertEquals(4096, read.get("ramMb").asInt(0));
        assertEquals(50.45, read.get("weatherLat").asDouble(0));
        assertEquals(-0.35, read.get("weatherLon").asDouble(0));
        assertTrue(read.get("encryptAccounts").asBool(false));
        assertEquals("Грати \"тут\"\\\n\t\u0001", read.get("note").string(null));
        assertEquals(List.of("x", "7"), read.get("tags").strings());
        List<String> order = new java.util.ArrayList<>();
        for (String key : read.get("playedAt").keys()) order.add(key);
        assertEquals(List.of("b-profile", "a-profile"), order);
        assertEquals(1_700_000_000_123L, read.get("playedAt").get("b-profile").asLong(0));
        assertEquals(written.toString(), read.toString());
        assertEquals(read.toString(), read.write(false));
        assertFalse(read.toString().contains("\n"));
    }

    @Test
    void lenientReadersMissingSentinelAndReferences() {
        Json j = Json.parse("{\"xui\":[{\"uhs\":\"abc\"}],\"n\":null,\"big\":2148916233,\"f\":3.0,"
                + "\"txt\":\" 42 \",\"yes\":\"true\",\"obj\":{\"a\":1},\"one\":\"solo\",\"huge\":123456789012345678901234}");
        // chains through missing / wrong kinds never return null
        assertEquals("abc", j.get("xui").get(0).get("uhs").string(null));
        assertNull(j.get("xui").get(5).get("uhs").get(0).string(null));
        assertNull(j.get("one").get("x").string(null));
        assertFalse(j.get("nope").exists());
        assertFalse(j.get("n").exists());
        assertTrue(j.has("n"));
        assertFalse(j.get("one").has("x"));
        assertEquals("solo", j.any("missing", "one").string(null));
        assertFalse(j.any("a", "b").exists());
        // string(def) gives def for objects, arrays, null and missing
        assertEquals("d", j.get("obj").string("d"));
        assertEquals("d", j.get("xui").string("d"));
        assertEquals("d", j.get("n").string("d"));
        // numeric coercion
        assertEquals(2148916233L, j.get("big").asLong(0));
        assertEquals(-1, j.get("big").asInt(-1));
        assertEquals(3, j.get("f").asInt(0));
        assertEquals(42, j.get("txt").asInt(0));
        assertEquals(-1, j.get("one").asInt(-1));
        assertEquals(7L, j.get("huge").asLong(7));
        assertTrue(j.toString().contains("123456789012345678901234"));
        assertTrue(Double.isNaN(j.get("missing").asDouble(Double.NaN)));
        assertTrue(j.get("yes").asBool(false));
        assertTrue(j.get("big").asBool(true));
        // strings(): lone string -> one element, missing -> empty
        assertEquals(List.of("solo"), j.get("one").strings());
        assertTrue(j.get("missing").strings().isEmpty());
        // sizes and iteration
        assertEquals(1, j.get("obj").size());
        assertEquals(0, j.get("one").size());
        assertFalse(j.get("one").iterator().hasNext());
        assertFalse(j.get("missing").keys().iterator().hasNext());
        // reference semantics: get returns the live child, put/add store the node given
        Json arr = Json.array();
        Json parent = Json.object().put("messages", arr);
        arr.add(Json.object().put("role", "user")).add("x").add("y");
        parent.get("messages").get(0).put("role", "assistant");
        assertEquals("{\"messages\":[{\"role\":\"assistant\"},\"x\",\"y\"]}", parent.toString());
        arr.truncate(1);
        parent.get("messages").get(0).remove("role");
        assertEquals("{\"messages\":[{}]}", parent.toString());
        // bad text: unchecked exception
        for (String bad : new String[]{"", "{", "{\"a\":}", "[1,]", "tru", "\"x", "{} x", "01x"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
