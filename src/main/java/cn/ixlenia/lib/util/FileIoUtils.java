/*
 * Reads a whole file into memory and decodes it as text.
 */
package cn.ixlenia.lib.util;

import cn.ixlenia.module.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole text files.
 */
public class FileIoUtils {

    private FileIoUtils() {
    }

    /** The file's text in the given encoding; "" when it cannot be read. */
    public static String readText(String path, String encoding) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JsonUtil.copyStream(in, out);
            return out.toString(encoding);
        } catch (IOException e) {
            Logger.printError(e);
            return "";
        } finally {
            // closeQuietly accepts the null left when opening failed.
            JsonUtil.closeQuietly(in);
        }
    }
}
