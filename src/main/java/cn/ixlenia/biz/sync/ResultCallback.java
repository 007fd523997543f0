/*
 * Untyped result callback; RemoveOnFailureCallback, for example, casts the result to Boolean.
 */
package cn.ixlenia.biz.sync;

public interface ResultCallback {
  void onResult(Object resultObj);
}
