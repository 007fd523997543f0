package cn.ixlenia.lib.datadroid.b;

/** Thrown by an operation when the server's reply says the request failed. */
public class c extends Exception {
    public c() {
        super();
    }

    public c(String message) {
        super(message);
    }
}
