/*
 * Keeps downloads running in the background process and holds their state in three maps: groups
 * per game key, tasks per running record id, and notifications per id (the key's hashCode). A
 * record goes through addTask (stored row attached, group joined) and then either into the queue
 * or to startTask, which runs a DownloadTask on a cached thread pool. Pausing, cancelling and
 * completion remove tasks and call startQueued, so the oldest waiting record starts once nothing
 * runs. The methods that change this state, and every use of queue, run under the service's lock.
 * Statuses set here: 0 starting, 2 paused, 3 done, 7 queued, 8 waiting for network, -1 cancelled.
 */
package cn.ixlenia.system.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.View;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.pojo.DownloadEventData;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.download.DownloadTask;
import cn.ixlenia.module.download.NotificationViewBuilder;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;
import cn.ixlenia.module.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The download service of the background process. It is started with a DownloadRecord under
 * "downloadRecord" (BackgroundMessageHandler, code 20001) and downloads the record's file into the
 * APK folder. Records of one game (its APK and data packages) form a group under the download key;
 * each running record has a DownloadTask whose DownloadNotifier keeps the row in GameDao, the
 * group's notification and the UI (events through BackProcMessenger) in step. The commands
 * 20002-20006 reach the live instance; the notification buttons come back here as start intents
 * with EXTRA_BUTTON_ACTION (1 pause, 2 resume, 3 retry, 4 install).
 */
public class DownloadService extends Service {

    /**
     * Intent extra holding the notification button's action code; 0, or no extra, means the intent
     * is not a button press.
     */
    public static final String EXTRA_BUTTON_ACTION = "notify_action";

    /**
     * Set in onCreate and cleared in onDestroy; volatile, so threads issuing commands see either
     * the live service or null.
     */
    public static volatile DownloadService instance;

    NineGameClientApplication app;
    GameDao downloadDao;
    /**
     * One notification per group, reused so it keeps its first "when" time.
     */
    final Map<Integer, Notification> notifications = new ConcurrentHashMap<Integer, Notification>();
    final Map<String, List<DownloadRecord>> taskGroups = new ConcurrentHashMap<String, List<DownloadRecord>>();
    /**
     * A record id is present here exactly while its task is running; addTask, resumeTask and
     * startQueued rely on this.
     */
    final Map<Integer, DownloadTask> downloadTasks = new ConcurrentHashMap<Integer, DownloadTask>();
    /** Records added with addQueue while others were running; started one by one. */
    private final List<DownloadRecord> queue = new ArrayList<DownloadRecord>();
    /**
     * A cached pool gives each started task a thread; how many run at once is set only by
     * addTask's queue choice.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        app = NineGameClientApplication.getInstance();
        downloadDao = DaoFactory.getDao(GameDao.class);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, and then there is nothing to
        // do.
        if (intent != null) {
            int action = intent.getIntExtra(EXTRA_BUTTON_ACTION, 0);
            if (action != 0) {
                // An intent can carry both a button action and a record; the button is handled
                // first.
                onButtonAction(action, intent.getIntExtra("gameId", 0), intent.getStringExtra("pkgName"));
            }
            DownloadRecord record = intent.getParcelableExtra("downloadRecord");
            if (record != null) {
                addTask(record, intent.getBooleanExtra("addQueue", false));
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Running tasks are paused, not cancelled, so their files and downloaded bytes stay for a
        // later resume.
        for (DownloadTask task : downloadTasks.values()) {
            task.pause();
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void onButtonAction(int action, int gameId, String pkgName) {
        // 1 pauses, 2 continues after a pause, 3 retries after an error (both resume), 4 installs
        // the stored APK.
        switch (action) {
            case 1:
                pauseTask(gameId, pkgName, true, false, null);
                break;
            case 2:
            case 3:
                resumeTask(gameId, pkgName, null);
                break;
            case 4:
                DownloadRecord apk = downloadDao.getDownloadRecord(gameId, pkgName);
                // Install is skipped when the game has no APK row or the row has no path.
                if (apk != null && apk.filePath != null) {
                    app.getDownloadManager().installPackage(apk.filePath);
                }
                break;
            default:
                break;
        }
    }

    /** Where a record's file goes: the APK folder, named after the game, package and version. */
    private String buildFilePath(DownloadRecord record) {
        File dir = BusinessUtil.getApksDir(this);
        // Falls back to an app-private "apks" folder when no APK folder is available.
        if (dir == null) {
            dir = new File(getFilesDir(), "apks");
            dir.mkdirs();
        }
        String name = record.gameId + "_" + record.pkgName + "_" + record.versionCode;
        // Example: game 12, package "a.b", version 3 gives "12_a.b_3.apk" for the APK and
        // "12_a.b_3_data_" plus the hex hash of the URL for a data package, so different data URLs
        // get different files; a null URL hashes as "null".
        name += record.type == 0 ? ".apk" : "_data_" + Integer.toHexString(String.valueOf(record.downloadUrl).hashCode());
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Gives the record its stored row: the game's existing APK row for the same URL (keeping the
     * bytes already downloaded), the existing data-package row for the same URL, or a new row.
     */
    private void attachStoredRecord(DownloadRecord record) {
        DownloadRecord stored = null;
        if (record.type == 0) {
            stored = downloadDao.getDownloadRecord(record.gameId, record.pkgName);
            // String.valueOf lets a null stored URL compare as "null" instead of throwing.
            if (stored != null && !String.valueOf(stored.downloadUrl).equals(record.downloadUrl)) {
                // Another version of the game: its rows and files go.
                deleteFiles(loadGroup(record.gameId, record.pkgName));
                downloadDao.delete(record.gameId, record.pkgName);
                stored = null;
            }
        } else {
            // A data package is matched by URL within its group; if several rows match, the last
            // one wins.
            for (DownloadRecord r : loadGroup(record.gameId, record.pkgName)) {
                if (r.type == 1 && String.valueOf(r.downloadUrl).equals(record.downloadUrl)) {
                    stored = r;
                }
            }
        }
        if (stored != null) {
            record.id = stored.id;
            record.filePath = stored.filePath;
            record.downloadedBytes = stored.downloadedBytes;
            // A length that came with the record is kept; otherwise the stored one is used, so
            // progress totals stay known on resume.
            if (record.fileLength <= 0) {
                record.fileLength = stored.fileLength;
            }
        } else {
            record.filePath = buildFilePath(record);
            downloadDao.insert(record);
        }
    }

    /** The stored records of a game's download group. */
    private List<DownloadRecord> loadGroup(int gameId, String pkgName) {
        List<DownloadRecord> group = new ArrayList<DownloadRecord>();
        // Scans every stored row on each call; a null package name matches nothing, so the group
        // comes back empty.
        for (DownloadRecord r : downloadDao.getAll()) {
            if (r.gameId == gameId && pkgName != null && pkgName.equals(r.pkgName)) {
                group.add(r);
            }
        }
        return group;
    }

    private static String key(int gameId, String pkgName) {
        return BusinessUtil.buildIconKey(gameId, pkgName);
    }

    /** A new download (code 20001 or a restart from addRecord). */
    public synchronized void addTask(DownloadRecord record, boolean addQueue) {
        // The stored row is attached before the running check, so a second add of the same URL
        // gets the running record's id and returns here.
        attachStoredRecord(record);
        if (downloadTasks.containsKey(Integer.valueOf(record.id))) {
            Logger.info("download already running: " + record);
            return;
        }
        String key = key(record.gameId, record.pkgName);
        List<DownloadRecord> group = taskGroups.get(key);
        if (group == null) {
            group = new CopyOnWriteArrayList<DownloadRecord>();
            taskGroups.put(key, group);
        }
        // Removes an older object with the same id, so the group holds the new instance;
        // CopyOnWriteArrayList allows removal while iterating.
        for (DownloadRecord r : group) {
            if (r.id == record.id) {
                group.remove(r);
            }
        }
        group.add(record);
        record.status = 0;
        record.resultCode = 100;
        send(EventType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, record);
        // Queued only when addQueue is set and something else is running; otherwise the record
        // starts at once.
        if (addQueue && !downloadTasks.isEmpty()) {
            record.status = 7;
            updateState(record, 7);
            queue.add(record);
            send(EventType.DOWNLOAD_EVENT_QUEUE, record);
            return;
        }
        startTask(record);
    }

    private void startTask(DownloadRecord record) {
        record.status = 0;
        DownloadNotifier notifier = new DownloadNotifier(this, record, record.gameName);
        DownloadTask task = new DownloadTask(record, new File(record.filePath), notifier);
        // Registered before execute, so a pause or cancel issued right after sees the task.
        downloadTasks.put(Integer.valueOf(record.id), task);
        send(EventType.DOWNLOAD_EVENT_PREPARE, record);
        executor.execute(task);
    }

    private void updateState(DownloadRecord record, int status) {
        if (record.type == 0) {
            downloadDao.updateApkState(record.gameId, record.pkgName, record.downloadedBytes, record.fileLength, status);
        } else {
            downloadDao.updateDataState(record.id, record.downloadedBytes, record.fileLength, status);
        }
    }

    private static void send(EventType type, Parcelable data) {
        // The event's ordinal is the message code, so both processes must use the same EventType
        // order.
        BackProcMessenger.sendParcelable(type.ordinal(), data);
    }

    /** Pause from the UI (code 20002) or the notification's pause button. */
    public void pauseTask(int gameId, String pkgName, boolean callback, boolean downloadError, JSONObject statInfo) {
        Logger.info("pause download " + gameId + " " + pkgName + " " + statInfo);
        stopDownload(gameId, pkgName, callback, downloadError);
    }

    /**
     * Stops every running record of the group. A stop for an error (DownloadNotifier.onError)
     * leaves the records failed (status 4) and tells the UI DOWNLOAD_EVENT_ERROR; otherwise they
     * are paused (status 2), the notification offers "continue" and, when callback is set, the UI
     * is told DOWNLOAD_EVENT_PAUSE.
     */
    public synchronized void stopDownload(int gameId, String pkgName, boolean callback, boolean downloadError) {
        List<DownloadRecord> group = taskGroups.get(key(gameId, pkgName));
        // An unknown group means nothing is running here, so no event is sent.
        if (group == null) {
            return;
        }
        DownloadRecord main = null;
        for (DownloadRecord r : group) {
            DownloadTask task = downloadTasks.remove(Integer.valueOf(r.id));
            if (task != null) {
                task.pause();
            }
            queue.remove(r);
            // Finished records (status 3) keep their state and never become the main record.
            if (r.status != 3) {
                if (!downloadError) {
                    r.status = 2;
                    r.speed = 0;
                    updateState(r, 2);
                }
                // The main record is the group's unfinished APK record if it has one, otherwise
                // its first unfinished data record; events and the notification use it.
                if (main == null || r.type == 0) {
                    main = r;
                }
            }
        }
        if (main == null) {
            return;
        }
        if (downloadError) {
            send(EventType.DOWNLOAD_EVENT_ERROR, main);
        } else {
            showStoppedNotification(group, main, "已暂停");
            if (callback) {
                send(EventType.DOWNLOAD_EVENT_PAUSE, main);
            }
        }
        // The group no longer runs, so a queued record may take its place.
        startQueued();
    }

    /** Resume from the UI (code 20003) or the notification's continue and retry buttons. */
    public synchronized void resumeTask(int gameId, String pkgName, JSONObject statInfo) {
        Logger.info("resume download " + gameId + " " + pkgName + " " + statInfo);
        String key = key(gameId, pkgName);
        List<DownloadRecord> group = taskGroups.get(key);
        if (group == null) {
            // The group is rebuilt from the stored rows when the service no longer holds it, for
            // example after a restart; with no rows there is nothing to resume.
            group = new CopyOnWriteArrayList<DownloadRecord>(loadGroup(gameId, pkgName));
            if (group.isEmpty()) {
                return;
            }
            taskGroups.put(key, group);
        }
        List<DownloadRecord> restart = new ArrayList<DownloadRecord>();
        for (DownloadRecord r : group) {
            // Finished and running records are skipped, so calling resume again starts no
            // duplicate tasks.
            if (r.status != 3 && !downloadTasks.containsKey(Integer.valueOf(r.id))) {
                // Every record restarts from state 0, so the group's "starting" notification shows.
                r.status = 0;
                r.resultCode = 100;
                queue.remove(r);
                restart.add(r);
            }
        }
        if (restart.isEmpty()) {
            return;
        }
        long downloaded = 0;
        long total = 0;
        // Totals cover the whole group, finished records included: an APK at 40 of 100 MB plus
        // data at 10 of 50 MB gives 50 of 150.
        for (DownloadRecord r : group) {
            downloaded += r.downloadedBytes;
            total += r.fileLength;
        }
        // The first restarted record stands for the group in the resume event.
        send(EventType.DOWNLOAD_EVENT_RESUME, new DownloadEventData(restart.get(0), downloaded, total, 0));
        for (DownloadRecord r : restart) {
            startTask(r);
        }
    }

    /** Cancel (code 20004): stops the group, deletes its files and rows and its notification. */
    public synchronized void cancelTask(DownloadRecord record) {
        String key = key(record.gameId, record.pkgName);
        // The group leaves the map and its rows are deleted below, so a later resume finds nothing
        // to restart.
        List<DownloadRecord> group = taskGroups.remove(key);
        if (group == null) {
            group = loadGroup(record.gameId, record.pkgName);
        }
        for (DownloadRecord r : group) {
            DownloadTask task = downloadTasks.remove(Integer.valueOf(r.id));
            if (task != null) {
                // Cancelled rather than paused, since the files are deleted next.
                task.cancel();
            }
            queue.remove(r);
        }
        deleteFiles(group);
        downloadDao.delete(record.gameId, record.pkgName);
        // Same id scheme as showStoppedNotification and onTaskGroupComplete, so the group's
        // notification is found.
        int notificationId = key.hashCode();
        notifications.remove(notificationId);
        app.getNotificationManager().cancel(notificationId);
        // Status -1 and zero bytes go out so the UI resets the game's download state.
        record.status = -1;
        record.downloadedBytes = 0;
        send(EventType.DOWNLOAD_EVENT_CANCEL, record);
        startQueued();
    }

    private void deleteFiles(List<DownloadRecord> records) {
        for (DownloadRecord r : records) {
            if (r.filePath != null) {
                new File(r.filePath).delete();
            }
        }
    }

    /**
     * Pause all (code 20005). autoStop marks the stop as the app's own (no network): the records
     * wait for resumeAll as pending (status 8) and the UI is told DOWNLOAD_EVENT_PENDING; otherwise
     * they are paused. cancelNotify removes the groups' notifications instead of showing "paused".
     */
    public synchronized void pauseAll(boolean cancelNotify, boolean autoStop) {
        // 8 marks a stop the app made itself and resumeAll undoes; 2 is a user pause.
        int status = autoStop ? 8 : 2;
        for (List<DownloadRecord> group : taskGroups.values()) {
            DownloadRecord main = null;
            for (DownloadRecord r : group) {
                // Queued records were also put into their groups by addTask, so they receive the
                // new status here too.
                DownloadTask task = downloadTasks.remove(Integer.valueOf(r.id));
                if (task != null) {
                    task.pause();
                }
                if (r.status != 3) {
                    r.status = status;
                    r.speed = 0;
                    updateState(r, status);
                    if (main == null || r.type == 0) {
                        main = r;
                    }
                }
            }
            if (main == null) {
                continue;
            }
            if (cancelNotify) {
                int notificationId = key(main.gameId, main.pkgName).hashCode();
                notifications.remove(notificationId);
                app.getNotificationManager().cancel(notificationId);
            } else {
                showStoppedNotification(group, main, autoStop ? "等待网络" : "已暂停");
            }
            send(autoStop ? EventType.DOWNLOAD_EVENT_PENDING : EventType.DOWNLOAD_EVENT_PAUSE, main);
        }
        // The queue is emptied so no queued record starts after a pause-all.
        queue.clear();
    }

    /** Resume all (code 20006): every group with records not yet done. */
    public synchronized void resumeAll() {
        // Iterates over a copy of the groups, so resumeTask adding groups during the loop does not
        // disturb it.
        for (List<DownloadRecord> group : new ArrayList<List<DownloadRecord>>(taskGroups.values())) {
            if (!group.isEmpty()) {
                // A group's first record identifies its game and package.
                resumeTask(group.get(0).gameId, group.get(0).pkgName, null);
            }
        }
    }

    /** Starts the oldest queued record once nothing else is running. */
    private void startQueued() {
        // Starts one queued record, and only while nothing runs; a queue of three drains one by
        // one as each download stops, finishes or is cancelled.
        if (downloadTasks.isEmpty() && !queue.isEmpty()) {
            startTask(queue.remove(0));
        }
    }

    /** A paused group's notification: its progress, the status text and a "continue" button. */
    private void showStoppedNotification(List<DownloadRecord> group, DownloadRecord main, String status) {
        int notificationId = key(main.gameId, main.pkgName).hashCode();
        Notification notification = notifications.get(notificationId);
        if (notification == null) {
            notification = new Notification();
            // "when" is set only when the notification is first made, so the time text keeps the
            // first stop's time.
            notification.when = System.currentTimeMillis();
            notification.icon = R.drawable.notification_icon;
            notification.contentIntent = app.getNotificationContentIntent();
            notifications.put(notificationId, notification);
        }
        long downloaded = 0;
        long total = 0;
        for (DownloadRecord r : group) {
            downloaded += r.downloadedBytes;
            total += r.fileLength;
        }
        // Progress is summed over the group, as in resumeTask.
        int percent = JsonUtil.getPercent(downloaded, total);
        NotificationViewBuilder view = new NotificationViewBuilder(this);
        view.title = main.gameName;
        view.statusText = status;
        view.progress = percent;
        view.progressText = JsonUtil.formatPercent(percent);
        view.timeText = JsonUtil.formatTime(notification.when);
        view.iconResId = R.drawable.icon_notify_pause;
        view.progressVisibility = View.VISIBLE;
        view.percentVisibility = View.VISIBLE;
        view.buttonVisibility = View.VISIBLE;
        view.buttonText = "继续";
        // Action 2 comes back through onStartCommand as a resume.
        view.setButtonAction(2, main.gameId, main.pkgName);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentView = view.build();
        app.getNotificationManager().notify(notificationId, notification);
    }

    /**
     * Called by the notifier of the group's last record to finish. The UI is told
     * DOWNLOAD_EVENT_COMPLETE; with auto or silent install on, the APK's installer opens and the
     * progress notification goes.
     */
    void onTaskGroupComplete(DownloadRecord record) {
        record.status = 3;
        record.resultCode = 100;
        send(EventType.DOWNLOAD_EVENT_COMPLETE, record);
        // silent_install defaults to false and auto_install to true, so by default the installer
        // opens on completion.
        boolean silent = app.getPreferences().getBoolean("silent_install", false);
        if (app.getPreferences().getBoolean("auto_install", true) || silent) {
            int notificationId = key(record.gameId, record.pkgName).hashCode();
            notifications.remove(notificationId);
            app.getNotificationManager().cancel(notificationId);
            // When a data package finishes last, the game's APK row is looked up to install.
            DownloadRecord apk = record.type == 0 ? record
                    : downloadDao.getDownloadRecord(record.gameId, record.pkgName);
            if (apk != null && apk.filePath != null) {
                if (silent) {
                    app.showNotification(getString(R.string.pkgs_start_silent_install_tips_text, apk.gameName),
                            null, 0, 0);
                }
                app.getDownloadManager().installPackage(apk.filePath);
            }
        }
        // This method holds no lock of its own (the notifier's thread calls it), so the lock is
        // taken only for the queue step.
        synchronized (this) {
            startQueued();
        }
    }

    void playCompleteSound(Context context) {
        // Errors from the ringtone are logged and not passed on.
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            Logger.printError(e);
        }
    }
}
