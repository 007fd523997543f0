/*
 * Removes the installed game under key when the result is false. The cast means a non-Boolean
 * result throws, and a null one fails on unboxing.
 */
package cn.ixlenia.biz.installedgames;

import cn.ixlenia.biz.sync.ResultCallback;

class RemoveOnFailureCallback implements ResultCallback {
  final InstalledGameManager owner;
  final String key;

  RemoveOnFailureCallback(final InstalledGameManager owner, String key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public void onResult(Object resultObj) {
    boolean result = (Boolean) resultObj;
    if (!result) {
      owner.removeInstalledGame(key);
    }
  }
}
