/*
 * Contract that RequestManager instantiates by reflection for each request type, so every
 * implementation needs a public no-argument constructor.
 */
package cn.ixlenia.lib.datadroid.e;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.requestmanager.Request;

/** An operation: runs one request (off the main thread) and returns its result bundle. */
public interface Operation {
    Bundle execute(Context context, Request request) throws DataException;
}
