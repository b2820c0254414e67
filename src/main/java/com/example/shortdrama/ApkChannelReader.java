package com.example.shortdrama;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the channel value stored as a custom ID-value pair in the APK Signing Block.
 */
public final class ApkChannelReader {
    private ApkChannelReader() {}

    // ID of the signing-block pair that holds the channel value.
    public static final int CHANNEL_BLOCK_ID = 0x71777777;

    static final int EOCD_SIG = 0x06054b50;
    static final int EOCD_MIN = 22;
    static final int MAX_COMMENT = 0xFFFF;
    /**
     * The 16-byte magic at the end of the footer, compared as two little-endian longs.
     */
    static final long MAGIC_LO = 2334950737559900225L;
    static final long MAGIC_HI = 3617552046287187010L;
    static final int MAX_VALUE = 4096; // largest channel value accepted

    /**
     * Only 1–32 chars of a–z, 0–9, '_' or '-' are accepted; any other "c" value gives "".
     */
    private static final Pattern CHANNEL_JSON = Pattern.compile("\"c\"\\s*:\\s*\"([a-z0-9_-]{1,32})\"");

    /** Returns the channel string, or "" if this APK carries no channel block/unparseable content.
     * Never throws. */
    public static String readChannel(File apk) {
        try {
            byte[] raw = readPair(apk, CHANNEL_BLOCK_ID);
            if (raw == null) return "";
            return parseChannelValue(raw);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The value is UTF-8 JSON; returns the first "c" field, or "" if there is none.
     */
    static String parseChannelValue(byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        Matcher m = CHANNEL_JSON.matcher(text);
        if (!m.find()) return "";
        return m.group(1);
    }

    static byte[] readPair(File apk, int wantId) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long fileLen = raf.length();
            if (fileLen < EOCD_MIN) return null;

            long cdStart = centralDirectoryOffset(raf, fileLen);
            // Needs room for the 24-byte footer and the 8-byte leading size before it.
            if (cdStart < 32 || cdStart > fileLen) return null;

            // Signing block footer right before the central directory: block size, then the magic.
            ByteBuffer footer = read(raf, cdStart - 24, 24);
            long totalSize = footer.getLong();
            long magicLo = footer.getLong();
            long magicHi = footer.getLong();
            if (magicLo != MAGIC_LO || magicHi != MAGIC_HI) return null;
            // The upper bound keeps the int casts of the payload and pair sizes from overflowing.
            if (totalSize < 24 || totalSize > Integer.MAX_VALUE - 8) return null;

            // totalSize counts the pairs plus the 24-byte footer. With cdStart 10000 and totalSize
            // 124, the pairs start at 9876, the leading size sits at 9868, and the payload is 100
            // bytes.
            long blockPairsStart = cdStart - totalSize;
            long leadingSizeOffset = blockPairsStart - 8; // leading copy of the block size
            if (leadingSizeOffset < 0) return null;
            long leadingSize = read(raf, leadingSizeOffset, 8).getLong();
            if (leadingSize != totalSize) return null; // both size fields must agree

            int payloadLen = (int) (totalSize - 24);
            ByteBuffer pairs = read(raf, blockPairsStart, payloadLen);
            while (pairs.remaining() >= 8) {
                long pairSize = pairs.getLong();
                // pairSize covers the 4-byte id plus the value, so a pair that runs past the block
                // ends the search.
                if (pairSize < 4 || pairSize > pairs.remaining()) return null;
                int id = pairs.getInt();
                int valueSize = (int) (pairSize - 4);
                if (id == wantId) {
                    // An oversized channel value is treated as absent.
                    if (valueSize > MAX_VALUE) return null;
                    byte[] out = new byte[valueSize];
                    pairs.get(out);
                    return out;
                }
                ((Buffer) pairs).position(pairs.position() + valueSize);
            }
            return null;
        }
    }

    private static long centralDirectoryOffset(RandomAccessFile raf, long fileLen) throws IOException {
        // The EOCD record is 22 bytes plus a comment of up to 65535 bytes, so the last 65557 bytes
        // always contain it.
        int tailLen = (int) Math.min(fileLen, MAX_COMMENT + EOCD_MIN);
        ByteBuffer tail = read(raf, fileLen - tailLen, tailLen);
        // Scans backwards and accepts only a signature whose comment ends exactly at the file end,
        // so signature bytes inside a comment are skipped.
        for (int idx = tailLen - EOCD_MIN; idx >= 0; idx--) {
            if (tail.getInt(idx) != EOCD_SIG) continue;
            int commentLen = tail.getShort(idx + 20) & 0xffff;
            if (idx + EOCD_MIN + commentLen == tailLen) {
                // The central directory offset is at +16 as an unsigned 32-bit value.
                return Integer.toUnsignedLong(tail.getInt(idx + 16));
            }
        }
        return -1L;
    }

    private static ByteBuffer read(RandomAccessFile raf, long off, int len) throws IOException {
        byte[] buf = new byte[len];
        raf.seek(off);
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }
}
