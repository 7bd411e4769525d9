// Stands in for commons-compress's streamed zip reading, as BaseUtils reads a nested zip (handed on to commons-compress).
package dev.garsato.pi

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import java.io.InputStream

/** A nested zip read as a stream: each entry's bytes are read up to the next record. */
class ZipEntryStream(input: InputStream) : ZipArchiveInputStream(input, "UTF8", true, true) {
    fun nextRecord(): ZipArchiveEntry? = nextEntry
}
