/*
 * Reads a UsbFile as a stream from a tracked position and XORs the first 1 MB with the key from
 * FileEncoder.getDefaultKey. The three read methods and skip share position and decryptedCount,
 * and each XORed byte uses the key character at its file offset modulo the key length, so bytes
 * decode the same however the reads are split. The key is fetched the first time a read starts
 * within the first MB.
 */
package com.player.otg;

import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;
import com.kk.xx.encode.FileEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads a USB file and XORs its first 1 MB with the default key.
 */
public class UsbFileInputStream extends InputStream {
    private static final String TAG = "UsbFileInputStream";
    private UsbFile file;
    /**
     * The next file offset to read; each read and skip moves it forward by the number of bytes
     * consumed.
     */
    private long position = 0;
    /**
     * Counts the bytes XORed or skipped. The loops stop once it reaches encryptLimit, even when a
     * single read crosses the 1 MB mark.
     */
    private long decryptedCount = 0;
    /**
     * 1 << 20 is 1048576 bytes.
     */
    private final int encryptLimit = 1 << 20;
    private String key = null;

    public UsbFileInputStream(UsbFile usbFile) {
        if (usbFile.isDirectory())
            throw new UnsupportedOperationException(
                    "UsbFileInputStream cannot be created on directory!");
        file = usbFile;
    }

    public int available() {
        Log.d(TAG, "available");
        // Always returns 0, so callers cannot learn from it how many bytes remain.
        return 0;
    }

    @Override
    public int read() throws IOException {
        if (position >= file.getLength())
            return -1;
        // Whether to XOR is decided once, from the position at the start of the read.
        boolean decrypt = position < encryptLimit;
        if (decrypt && (key == null))
            key = FileEncoder.getDefaultKey();
        // Allocates 512 bytes but limits the buffer to one, so only byte 0 is filled and returned.
        ByteBuffer buffer = ByteBuffer.allocate(0x200);
        ((Buffer) buffer).limit(1);
        file.read(position, buffer);
        position += 1;
        buffer.flip();
        if (decrypt) {
            for (int i = 0, keyLength = key.length(); i < 1 && decryptedCount < encryptLimit; ++i) {
                // After the increment, position - 1 is the file offset of this byte, which selects
                // the key character.
                buffer.put(i, (byte) (buffer.get(i) ^ key.charAt((int) ((position - 1 + i) % keyLength))));
                ++decryptedCount;
            }
        }
        return buffer.get() & 0xFF;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    /**
     * Example: with position and decryptedCount at 1048570 and a 10-byte array, decrypt is true
     * and count is 10; six bytes are XORed before decryptedCount reaches the limit, and the last
     * four are returned unchanged.
     */
    public int read(byte[] bytes) throws IOException {
        if (position >= file.getLength())
            return -1;
        boolean decrypt = position < encryptLimit;
        if (decrypt && (key == null))
            key = FileEncoder.getDefaultKey();

        long fileLength = file.getLength();
        // Limits count to the bytes left in the file, so the int cast cannot exceed bytes.length.
        long count = Math.min(bytes.length, fileLength - position);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        ((Buffer) buffer).limit((int) count);
        file.read(position, buffer);
        position += count;
        if (decrypt) {
            for (int i = 0, keyLength = key.length(); i < count && decryptedCount < encryptLimit; ++i) {
                // position - count + i is the start offset plus i, which is the file offset of
                // byte i.
                buffer.put(i, (byte) (buffer.get(i) ^ key.charAt((int) ((position - count + i) % keyLength))));
                ++decryptedCount;
            }
        }
        return (int) count;
    }

    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (position >= file.getLength())
            return -1;
        boolean decrypt = position < encryptLimit;
        if (decrypt && (key == null))
            key = FileEncoder.getDefaultKey();

        // Limits count to length and to the bytes left in the file.
        long count = Math.min(length, file.getLength() - position);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        ((Buffer) buffer).position(offset);
        ((Buffer) buffer).limit(offset + (int) count);
        file.read(position, buffer);
        position += count;
        if (decrypt) {
            // The key index comes from the file offset, as the file was encoded.
            for (int i = offset, keyLength = key.length(); i < offset + count && decryptedCount < encryptLimit; ++i) {
                buffer.put(i, (byte) (buffer.get(i) ^ key.charAt((int) ((position - count + i - offset) % keyLength))));
                ++decryptedCount;
            }
        }
        return (int) count;
    }

    /**
     * Moves position forward by at most the bytes left and adds the same amount to decryptedCount;
     * for example, skip(100) from the start leaves both at 100, so the next read XORs from key
     * index 100.
     */
    public long skip(long n) {
        long skipped = Math.min(n, file.getLength() - position);
        position += skipped;
        decryptedCount += skipped;
        return skipped;
    }
}
