/*
 * Checks for a regular file (not a directory), and writes UTF-8 text, overwriting any existing
 * file. Failures come back as false rather than as exceptions.
 */
package com.miberen.pro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** 文件工具：判断文件是否存在，写入文本文件。 */
public class FileUtils {

    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    /** 把 content 写入 path，缺少的上级目录一并创建；成功返回 true。 */
    public static boolean createFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The parent is null for a bare file name. A directory that already exists skips mkdirs,
        // whose false result would otherwise count as failure.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
