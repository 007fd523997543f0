package cn.ixlenia.lib.datadroid.d;

/** An HTTP reply: a = status code, b = body text. */
public class c {
    public final int a;
    public final String b;

    public c(int statusCode, String body) {
        this.a = statusCode;
        this.b = body;
    }
}
