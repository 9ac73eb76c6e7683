/*
 * Scrambles or restores a file in place by XOR-ing at most its first megabyte with a key string,
 * and renames it to add or strip a suffix. getInstance must run before any transform, since it
 * fills the static key fields that transformFile reads from the value of Utils.getImei. encodeFile
 * and decodeFile both call transformFile. That method renames the file, XORs the mapped bytes, and
 * then records the new path in EncodeFileManager or removes the old one. Failures the user should
 * see are posted as toasts through the caller's handler, and the method returns false.
 */
package com.kk.xx.encode;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.kk.xx.newplayer.R;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FileEncoder {

    private static FileEncoder instance;
    /**
     * Both fields are recomputed on every getInstance call, so they follow the current value from
     * Utils.getImei.
     */
    private static String imeiSuffix;
    private static String cipherKey;

    /**
     * The key fields are refreshed inside the class lock even when the instance already exists.
     */
    public static FileEncoder getInstance(final Context context) {
        synchronized (FileEncoder.class) {
            imeiSuffix = getImeiSuffix(context);
            cipherKey = "kx" + imeiSuffix;

            if (instance == null) {
                instance = new FileEncoder();
            }
            return instance;
        }
    }

    /**
     * Builds the same string as cipherKey without touching the static fields.
     */
    public static String getDefaultKey() {
        return "kx" + getImeiSuffix(KKApplication.getInstance());
    }

    /**
     * Always returns 8 characters. A 15-character value keeps its last 8, a value of exactly 8 is
     * used as is, and null or anything shorter falls back to the fixed string.
     */
    private static String getImeiSuffix(Context context) {
        String imei = Utils.getImei(context);
        String suffix = null;
        if (imei == null || imei.length() < 8) {
            suffix = "noimeino";
        } else {
            int len = imei.length();
            if (len > 8) {
                suffix = imei.substring(len - 8, len);
            } else {
                suffix = imei;
            }
        }
        return suffix;
    }

    private final int maxMapSize = 1024 * 1024;

    private FileEncoder() {

    }

    public boolean encodeFile(final Context context, final Handler handler, String path) {
        return transformFile(context, handler, path, true);
    }

    private boolean transformFile(
            final Context context,
            final Handler handler,
            String path,
            boolean encode) {
        String newFilePath = null;
        // Encoding appends the suffix and refuses to overwrite an existing file of that name.
        if (encode) {
            newFilePath = path + ".akkjm";
            if (new File(newFilePath).exists()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.encode_failed_same_name, Toast.LENGTH_LONG).show();

                    }
                });
                return false;
            }
        } else {
            // Decoding strips whichever of the two suffixes the path ends with.
            if (path.endsWith(".znzv")) {
                newFilePath = path.substring(0, path.lastIndexOf(".znzv"));
            } else if (path.endsWith(".akkjm")) {
                newFilePath = path.substring(0, path.lastIndexOf(".akkjm"));
            }

            if (new File(newFilePath).exists()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.dencode_failed_same_name, Toast.LENGTH_LONG).show();

                    }
                });
                return false;
            }
        }

        // only the first megabyte of the file is XOR-ed
        int maxMap = maxMapSize;
        try {
            // The file takes its new name before its bytes change, so a failed rename leaves it as it was.
            File inputFile = new File(path);
            File newFile = new File(newFilePath);
            boolean renamed = inputFile.renameTo(newFile);
            if (!renamed) {
                if (encode) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.encode_failed, Toast.LENGTH_LONG).show();

                        }
                    });
                }
                return renamed;
            }
            RandomAccessFile rafi = new RandomAccessFile(newFile, "rw");
            FileChannel inChannel = rafi.getChannel();
            long len = rafi.length();
            // Files shorter than the cap are mapped whole. For example, a 300-byte file maps 300
            // bytes, while a 5 MB file maps only the first 1,048,576.
            if (len < maxMapSize) {
                maxMap = (int) len;
            }

            MappedByteBuffer map = inChannel.map(FileChannel.MapMode.READ_WRITE, 0, maxMap);

            String key = null;
            // Only decoding a ".znzv" file uses the bare suffix as the key; encoding and decoding
            // ".akkjm" both use cipherKey. XOR with the same key is its own inverse, so the same
            // key restores the bytes.
            if (encode || !path.endsWith(".znzv")) {
                key = cipherKey;
            } else {
                key = imeiSuffix;
            }

            int keyLen = key.length();

            for (int i = 0; i < maxMap; ++i) {
                byte value = map.get(i);

                // The key repeats every keyLen bytes; with a 10-character key, byte 12 uses
                // character 2. The byte cast keeps only the low 8 bits of the XOR result.
                char cur = key.charAt(i % keyLen);
                value = (byte) (value ^ cur);
                map.put(i, value);

            }
            // force writes the changed bytes back to the file before the channel is closed.
            map.force();
            map.clear();

            inChannel.close();
            rafi.close();

            // The file list is updated only after the bytes have been written, using the new path
            // for encoding and the old suffixed path for decoding.
            if (encode) {
                EncodeFileManager.addFile(context, new EncodedFile(newFilePath));
            } else {
                EncodeFileManager.removeFile(context, path);
            }
            return renamed;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Anything that escapes transformFile is printed and reported as false.
     */
    public boolean decodeFile(final Context context, final Handler handler, String path) {
        try {
            return decodeFileInternal(context, handler, path);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    private boolean decodeFileInternal(final Context context, final Handler handler, String path) {
        return transformFile(context, handler, path, false);
    }

}
