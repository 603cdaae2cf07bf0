/*
 * Writes a Bitmap to a file and reads one back, turning every failure into a null result instead
 * of an exception.
 */
package com.ixvonix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bitmap utils
 */
public class BitmapUtils {

    /**
     * Creates missing parent directories, compresses into filePath and returns it. Returns null
     * when bitmap is null, when compress reports false, or when anything is thrown. quality goes
     * to Bitmap.compress unchanged.
     */
    @Nullable
    public static File saveBitmap(@NonNull Bitmap bitmap, @NonNull File filePath, Bitmap.CompressFormat format, int quality)    {
        if(bitmap == null) {
            return null;
        }
        OutputStream outputStream = null;
        try {
            FileUtils.createFileWithParents(filePath);
            outputStream  = new FileOutputStream(filePath);
            if (!bitmap.compress(format, quality, outputStream)) {
                return null;
            }
            outputStream.flush();

        } catch (Throwable e) {
            // Only an OutOfMemoryError asks for a garbage collection before giving up.
            if(e instanceof OutOfMemoryError) {
                System.gc();
            }
            return null;
        }
        finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return filePath;
    }

    /**
     * Returns null for a null or empty path, for a file BitmapFactory cannot decode, or when any
     * error is thrown.
     */
    public static Bitmap loadBitmap(String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
            return bitmap;
        } catch (Throwable e) {
            if(e instanceof OutOfMemoryError) {
                System.gc();
            }
            return null;
        }
    }
}
