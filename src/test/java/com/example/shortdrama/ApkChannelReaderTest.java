/*
 * Builds small APK-shaped files byte by byte and checks that ApkChannelReader.readChannel finds
 * the channel in a JSON value stored under CHANNEL_BLOCK_ID in the signing block. It returns an
 * empty string for a file with no block, a missing file, a leading size that differs from the
 * trailing one, a wrong magic, or a value it rejects.
 */
package com.example.shortdrama;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Job 8: the channel in the APK signing block. */
public class ApkChannelReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Zip entries, then a signing block holding one pair (its leading size off by sizeSlip), then
     * the end record pointing at the central directory right after the block.
     */
    private File apk(String json, long sizeSlip, long magicLo) throws IOException {
        byte[] value = json.getBytes(UTF_8);
        // The block size excludes the leading size field: the pair's 8-byte length, 4-byte id and
        // value, then the 8-byte trailing size and 16-byte magic; the 23-byte JSON in the first
        // test gives 8+4+23+24 = 59.
        long total = 8 + 4 + value.length + 24;
        // Four bytes for the zip entries, the 8-byte leading size, the block, then the 22-byte end
        // record; everything is little-endian, as in the zip format.
        ByteBuffer b = ByteBuffer.allocate(4 + 8 + (int) total + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The leading size is total plus sizeSlip, so any nonzero slip makes it differ from the
        // trailing copy.
        b.put("PK..".getBytes(UTF_8)).putLong(total + sizeSlip);
        // The pair length covers the id and the value, but not the length field itself.
        b.putLong(4 + value.length).putInt(ApkChannelReader.CHANNEL_BLOCK_ID).put(value);
        // The trailing size is always total; magicLo lets a test break the low half of the magic.
        b.putLong(total).putLong(magicLo).putLong(ApkChannelReader.MAGIC_HI);
        // The central directory offset is where the block ends, so a reader finds the block right
        // before it.
        int centralDirectory = b.position();
        // End record: signature, eight zero bytes for the disk numbers and entry counts, a zero
        // directory size, the directory offset, and a zero comment length, 22 bytes in all.
        b.putInt(ApkChannelReader.EOCD_SIG).putLong(0).putInt(0).putInt(centralDirectory).putShort((short) 0);
        File f = dir.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void readsTheChannelValue() throws IOException {
        assertEquals("huawei_01", ApkChannelReader.readChannel(apk("{\"v\":1,\"c\":\"huawei_01\"}", 0, ApkChannelReader.MAGIC_LO)));
    }

    @Test
    public void emptyForNoBlockBadSizesBadMagicOrAnInvalidValue() throws IOException {
        File noBlock = dir.newFile();
        // An end record alone with offset 0, so nothing comes before the directory and there is no
        // block.
        Files.write(noBlock.toPath(), ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(ApkChannelReader.EOCD_SIG).array());
        assertEquals("", ApkChannelReader.readChannel(noBlock));
        assertEquals("", ApkChannelReader.readChannel(new File(dir.getRoot(), "missing.apk")));
        // The leading size is 8 too large, so it no longer matches the trailing size.
        assertEquals("", ApkChannelReader.readChannel(apk("{\"c\":\"huawei_01\"}", 8, ApkChannelReader.MAGIC_LO)));
        // 42 as the low half no longer matches the expected magic.
        assertEquals("", ApkChannelReader.readChannel(apk("{\"c\":\"huawei_01\"}", 0, 42)));
        // The block is well formed, but a value such as Huawei 01! is rejected.
        assertEquals("", ApkChannelReader.readChannel(apk("{\"c\":\"Huawei 01!\"}", 0, ApkChannelReader.MAGIC_LO)));
    }
}
