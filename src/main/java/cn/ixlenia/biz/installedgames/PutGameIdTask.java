/*
 * Deferred write used by saveGameInfo when dataLock was busy: it blocks on the lock, then merges
 * one package's entry into pref_game_id_info; failures are printed and dropped.
 */
package cn.ixlenia.biz.installedgames;

import org.json.JSONObject;

class PutGameIdTask implements Runnable {

    final InstalledGameManager manager;
    final String packageName;
    final JSONObject payload;

    PutGameIdTask(InstalledGameManager manager, String packageName, JSONObject payload) {
        this.manager = manager;
        this.packageName = packageName;
        this.payload = payload;
    }

    @Override
    public void run() {
        manager.dataLock.lock();
        try {
            manager.saveGameIdInfo(packageName,
                    payload);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.dataLock.unlock();
        }
    }
}
