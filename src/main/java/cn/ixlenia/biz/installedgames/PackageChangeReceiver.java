/*
 * Handles package add and remove broadcasts. An add runs PackageAddedHandler at once, then
 * PackageInstalledTask in the background. A removal runs PackageRemovedTask in the background, and
 * a replaced package is ignored.
 */
package cn.ixlenia.biz.installedgames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.log.Logger;

class PackageChangeReceiver extends BroadcastReceiver {
  final ReceiverRegistrar registrar;

  PackageChangeReceiver(ReceiverRegistrar registrar) {
    this.registrar = registrar;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The package name is the scheme-specific part of the package: URI, so
    // "package:org.sample.game" gives "org.sample.game".
    String pkgName = intent.getData().getSchemeSpecificPart();
    Logger.debug("pkgName:" + pkgName);
    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
      PackageAddedHandler.handle(context.getApplicationContext(), pkgName);
      // The follow-up work runs on BackgroundExecutor, not inside onReceive.
      BackgroundExecutor.execute(new PackageInstalledTask(this, pkgName));
    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
      BackgroundExecutor.execute(new PackageRemovedTask(this, pkgName));
    } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
      // nothing is done for replaced packages
    }
  }
}
