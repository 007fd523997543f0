package cn.ixlenia.lib.datadroid.e;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.b.c;
import cn.ixlenia.lib.datadroid.requestmanager.Request;

/** An operation: runs one request (off the main thread) and returns its result bundle. */
public interface f {
    Bundle a(Context context, Request request) throws c;
}
