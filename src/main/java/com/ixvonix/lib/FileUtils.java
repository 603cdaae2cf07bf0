/*
 * Creates directories and empty files on demand, answering with booleans where it can, and asks
 * the media scanner to index a file.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * Resolves dirName under the external storage root and returns it whether or not creation
     * succeeded. Check isExistingDir if the directory must exist.
     */
    public static File getExternalFileInDir(@NonNull Context context, @NonNull String dirName) {
        File dir = Environment.getExternalStorageDirectory();
        File file = new File(dir, dirName);
        ensureDir(file);
        return file;
    }

    public static boolean ensureDir(File dir) {
        if(dir == null) {
            return false;
        }
        if(dir.exists() && dir.isDirectory()) {
            return true;
        }
        // False when a plain file already occupies the path or when creation fails.
        return dir.mkdirs();
    }

    public static boolean createFileWithParents(File file) throws IOException {
        if(file == null) {
            return false;
        }
        // A path with no parent component gives null here, which both ensureDir and isExistingDir
        // reject, so the method returns false.
        File parentFile = file.getParentFile();
        ensureDir(parentFile);
        boolean isParentOk = isExistingDir(file.getParentFile());
        if(isParentOk) {
            if(file.exists() && file.isFile()) {
                return true;
            }
            // May throw IOException, which propagates to the caller.
            return file.createNewFile();
        }
        else {
            return false;
        }
    }

    public static boolean isExistingDir(File dir) {
        return dir != null && dir.exists() && dir.isDirectory();
    }
    
    public static void scanFile(Context context, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(scanIntent);
    }
}
