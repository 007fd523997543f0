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
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString(encoding);
        } catch (IOException e) {
            Logger.printError(e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }
}
