/*
 * Callbacks for a scene sync: start, progress as a double, pause and finish.
 */
package cn.ixlenia.biz.sync;

public interface SceneSyncListener {
  void onStart();

  void onProgress(double progress);

  void onPause();

  void onFinish();
}
