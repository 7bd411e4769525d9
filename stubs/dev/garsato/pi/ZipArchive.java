// Stands in for commons-compress's ZipFile, its entries listed in order and by name (handed on to commons-compress).
package dev.garsato.pi;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;

/** A zip archive read through commons-compress's ZipFile, with its entries in directory order and by name. */
public final class ZipArchive implements Closeable {
    public final LinkedList<ZipEntryRecord> entries = new LinkedList<>();
    public final HashMap<String, LinkedList<ZipEntryRecord>> nameMap = new HashMap<>();
    private final ZipFile file;

    public ZipArchive(ZipFile file) {
        this.file = file;
        for (Enumeration<ZipArchiveEntry> e = file.getEntries(); e.hasMoreElements(); ) {
            ZipEntryRecord record = new ZipEntryRecord(e.nextElement());
            entries.add(record);
            nameMap.computeIfAbsent(record.getName(), k -> new LinkedList<>()).add(record);
        }
    }

    public InputStream getInputStream(ZipEntryRecord record) throws IOException {
        return file.getInputStream(record.entry);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
