/*
 * File-read callback that reads one data chunk and parses it as an int into result[0]. The caller
 * passes a one-element array to get the value back, and only onData does any work.
 */
package cn.ixlenia.app;

import java.io.InputStream;

import cn.ixlenia.lib.file.FileReadCallback;

class ParsedIntCallback implements FileReadCallback {

    final NineGameClientApplication application;
    final int[] result;

    ParsedIntCallback(NineGameClientApplication application, int[] result) {
        this.application = application;
        this.result = result;
    }

    @Override
    public void onFile(String name, int size, boolean isLast) {

    }

    @Override
    public void onData(InputStream input, int size) {
        // Reads until read returns no more bytes, up to size bytes. For example, with size 3 and
        // input "12\n", the newline is stripped and result[0] becomes 12.
        int readSize = 0;
        byte[] buffer = new byte[size];
        while (true) {
            try {
                int count = input.read(buffer, readSize, size - readSize);
                if (count > 0) {
                    readSize += count;
                    continue;
                }
                result[0] = Integer
                        .parseInt(new String(buffer, "utf-8").replaceAll("[\r\n]", ""));
            } catch (Exception e) {
                // A read or parse failure leaves result[0] unchanged, prints the stack trace and
                // returns.
                e.printStackTrace();
            }
            return;
        }
    }

    @Override
    public void onFinish() {

    }

}
