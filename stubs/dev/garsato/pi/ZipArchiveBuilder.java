// Stands in for commons-compress's ZipFile.Builder, under the names BaseUtils sets (handed on to commons-compress).
package dev.garsato.pi;

import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The settings of commons-compress's ZipFile.Builder, under its own names. */
public final class ZipArchiveBuilder {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    public boolean useUnicodeExtraFields = true;
    public Charset charset = Charset.defaultCharset();
    public Charset charsetDefault = Charset.defaultCharset();
    public boolean ignoreLocalFileHeader;
    public SeekableByteChannel channel;

    public ZipArchive build() throws IOException {
        return new ZipArchive(ZipFile.builder()
                .setSeekableByteChannel(channel)
                .setCharset(charset)
                .setUseUnicodeExtraFields(useUnicodeExtraFields)
                .setIgnoreLocalFileHeader(ignoreLocalFileHeader)
                .get());
    }
}
