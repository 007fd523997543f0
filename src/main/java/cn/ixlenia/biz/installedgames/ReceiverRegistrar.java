/*
 * Creates the network, package and media receivers and registers them on the application. Each
 * receiver keeps this registrar so it can reach the application through app.
 */
package cn.ixlenia.biz.installedgames;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.ixlenia.app.NineGameClientApplication;

public class ReceiverRegistrar {
  /**
   * Read at construction; the receivers use it through registrar.app.
   */
  NineGameClientApplication app = NineGameClientApplication.getInstance();
  private BroadcastReceiver connectivityReceiver;
  private BroadcastReceiver packageReceiver;
  private BroadcastReceiver mediaReceiver;

  public void registerReceivers() {
    // register network state change receiver
    connectivityReceiver = new NetworkStateReceiver(this);
    app.registerReceiver(connectivityReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // register app add/remove events receiver
    packageReceiver = new PackageChangeReceiver(this);
    IntentFilter packageFilter = new IntentFilter();
    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    // Package broadcasts carry a package: URI; without this data scheme the filter would not match
    // them.
    packageFilter.addDataScheme("package");
    app.registerReceiver(packageReceiver, packageFilter);

    // register sdcard mount state changed receiver
    mediaReceiver = new MediaStateReceiver(this);
    IntentFilter mediaFilter = new IntentFilter();
    mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    mediaFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
    mediaFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
    mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_NOFS);
    mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
    mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    // Media broadcasts carry the mount point as a file: URI, so the scheme is needed to match.
    // MediaStateReceiver reports only MOUNTED as true and all other actions as false.
    mediaFilter.addDataScheme("file");
    app.registerReceiver(mediaReceiver, mediaFilter);
  }
}
