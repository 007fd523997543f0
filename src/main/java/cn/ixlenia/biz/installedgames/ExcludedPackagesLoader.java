/*
 * Background task that loads the excluded package set into the manager's shared field; until it
 * runs, candidate checks exclude nothing.
 */
package cn.ixlenia.biz.installedgames;

import cn.ixlenia.biz.installedgames.exclusion.ExcludedPackages;

class ExcludedPackagesLoader implements Runnable {

    final InstalledGameManager manager;

    ExcludedPackagesLoader(InstalledGameManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.excludedPackages = ExcludedPackages.load(manager.app);
    }
}
