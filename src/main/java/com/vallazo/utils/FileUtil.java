/*
 * Deletes files and reads whole files; getInstance creates the one shared object on its first
 * call, without synchronization.
 */
package com.vallazo.utils;

import java.io.File;
import java.nio.file.Files;

public class FileUtil {
    private static FileUtil mFileUtil;

    public static FileUtil getInstance() {
        if (mFileUtil == null) {
            mFileUtil = new FileUtil();
        }
        return mFileUtil;
    }

    public void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 读取文件全部字节，文件不存在或读不出时返回空数组
     */
    public static byte[] readFileSdcard(String path) {
        // Every failure gives the same empty array, so a missing or unreadable file cannot be told
        // apart from an empty one.
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
