/*
 * Fetches maven-metadata.xml text and returns each <version> value, in reverse of their order in
 * the file.
 */
package renvotor.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.util.Http;

/** Читалка maven-metadata.xml. */
public final class Maven {
    /**
     * Captures the trimmed text between the tags; a tag holding only whitespace is skipped.
     */
    private static final Pattern VERSION = Pattern.compile("<version>\\s*([^<\\s][^<]*?)\\s*</version>");

    private Maven() {}

    /** Список версій з maven-metadata.xml у зворотному до файлу порядку. */
    public static List<String> versions(String metadataUrl) throws IOException {
        String xml = Http.get(metadataUrl, "Accept", "application/xml");
        List<String> versions = new ArrayList<>();
        Matcher m = VERSION.matcher(xml);
        while (m.find()) versions.add(m.group(1));
        // Example: 1.0, 1.1, 2.0 in the file yield [2.0, 1.1, 1.0].
        Collections.reverse(versions);
        return versions;
    }
}
