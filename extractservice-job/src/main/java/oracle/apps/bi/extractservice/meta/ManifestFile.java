/*
 * Loads a manifest file into memory, lets callers drop entries by file-name prefix, and writes the
 * remaining entries back. read keeps the first line as the header and groups each later line under
 * its file-name prefix. removeByFileNamePrefixes removes whole groups and marks the object
 * modified, and write rewrites the header followed by every group. The expected order is read,
 * then removals, then write when isModified is true.
 */
package oracle.apps.bi.extractservice.meta;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ManifestFile {

    private static final Pattern PATTERN_MANIFEST_ENTRY_SEPARATOR = Pattern.compile(";");

    File manifestFile;
    boolean modified;
    String header;

    public Map<String, List<String>> fileNamePrefixToEntries = new LinkedHashMap<>();

    public ManifestFile(final File manifestFile) {
        this.manifestFile = manifestFile;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Returns only the prefixes that were actually present; unknown prefixes are ignored and leave
     * modified unchanged.
     */
    public Set<String> removeByFileNamePrefixes(Set<String> fileNamePrefixes) {
        Set<String> removedFileNamePrefixes = new LinkedHashSet<>();
        for (String fileNamePrefix : fileNamePrefixes) {
            if (fileNamePrefixToEntries.remove(fileNamePrefix) != null) {
                modified = true;
                removedFileNamePrefixes.add(fileNamePrefix);
            }
        }
        return removedFileNamePrefixes;
    }

    public void read() throws IOException {
        try (FileInputStream fin = new FileInputStream(manifestFile)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8))) {
                header = reader.readLine();
                if (header == null) {
                    return;
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] splits = PATTERN_MANIFEST_ENTRY_SEPARATOR.split(line);
                    String fileName = splits[0];
                    // The key is the first semicolon-separated field up to its last hyphen, so a
                    // line A-B-1.csv;10 is grouped under A-B. Lines whose file name has no hyphen
                    // are skipped, so a later write drops them.
                    int prefixEnd = fileName.lastIndexOf("-");
                    if (prefixEnd == -1) {
                        continue;
                    }
                    fileNamePrefixToEntries
                            .computeIfAbsent(fileName.substring(0, prefixEnd), k -> new ArrayList<>())
                            .add(line);
                }
            }
        }
    }

    /**
     * Lines come out grouped by prefix in first-seen order, so lines A-1, B-1, A-2 are written
     * back as A-1, A-2, B-1.
     */
    public void write() throws IOException {
        try (FileOutputStream fout = new FileOutputStream(manifestFile)) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout, StandardCharsets.UTF_8))) {
                writer.write(header);
                writer.write('\n');
                for (List<String> values : fileNamePrefixToEntries.values()) {
                    for (String value : values) {
                        writer.write(value);
                        writer.write('\n');
                    }
                }
            }
        }
    }
}
