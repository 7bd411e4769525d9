// Stands in for commons-compress's ZipArchiveEntry, as BaseUtils reads it (handed on to commons-compress).
package dev.garsato.pi;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/** One entry of a {@link ZipArchive}. */
public final class ZipEntryRecord {
    public final ZipArchiveEntry entry;
    public final long entrySize;

    public ZipEntryRecord(ZipArchiveEntry entry) {
        this.entry = entry;
        this.entrySize = entry.getSize();
    }

    public String getName() {
        return entry.getName();
    }
}
