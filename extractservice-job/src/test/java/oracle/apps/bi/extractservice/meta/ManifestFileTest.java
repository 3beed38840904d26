/*
 * Checks that ManifestFile, once it has read a manifest from a temporary directory, removes the
 * entries whose file names start with given prefixes and writes back the header with the remaining
 * entries.
 */
package oracle.apps.bi.extractservice.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestFileTest {

    @Test
    void removeByFileNamePrefixesKeepsTheHeaderAndTheOtherEntries(@TempDir Path dir) throws Exception {
        File file = dir.resolve("MANIFEST.MF").toFile();
        // A header line comes first, then entries of a file name followed by semicolon-separated
        // fields; two entries share the prefix DATA_1_a-r1, one has DATA_1_b-r1 and the last has
        // no dash.
        Files.writeString(file.toPath(), "PLV_KEY=1\n"
                + "DATA_1_a-r1-20240101_000001.csv.gz;m1;2024-01-01 00:00:00\n"
                + "DATA_1_b-r1-20240101_000002.csv.gz;m2;2024-01-01 00:00:00\n"
                + "DATA_1_a-r1-20240101_000003.csv.gz;m3;2024-01-01 00:00:00\n"
                + "nodash;m4\n");
        ManifestFile manifest = new ManifestFile(file);
        manifest.read();
        // Reading alone must not mark the manifest as changed.
        assertFalse(manifest.isModified());

        // Only prefixes that matched an entry are returned: DATA_1_a-r1 removes two lines, while
        // DATA_1_c-r1 matches nothing and is left out of the result.
        assertEquals(Set.of("DATA_1_a-r1"), manifest.removeByFileNamePrefixes(Set.of("DATA_1_a-r1", "DATA_1_c-r1")));
        assertTrue(manifest.isModified());
        manifest.write();

        // The file keeps the header and the single b entry; neither a entry nor the line without a
        // dash is written back.
        assertEquals("PLV_KEY=1\nDATA_1_b-r1-20240101_000002.csv.gz;m2;2024-01-01 00:00:00\n", Files.readString(file.toPath()));
    }
}
