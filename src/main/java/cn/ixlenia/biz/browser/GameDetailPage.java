/*
 * Shows one game's detail web page and drives a native download button, bookmark checkbox and
 * share button from the game JSON that page posts. show registers on the event bus and opens the
 * URL, and hide unregisters and destroys the web view, so hide must follow show. A
 * WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT message fills response, gameInfo, playType and downloadRecord
 * through parseGameInfo. Download and package events then change that record's status and
 * resultCode in place, and each change calls refreshView. refreshView turns the state into the
 * progress bar's label, and onClick reads that label back to choose the action, so the label text
 * is the shared state between them.
 */
package cn.ixlenia.biz.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import cn.ixlenia.R;
import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.biz.base.page.BasePage;
import cn.ixlenia.biz.base.ui.AnimationToast;
import cn.ixlenia.biz.base.ui.TextProcessBar;
import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.game.status.StatisticsReporter;
import cn.ixlenia.biz.quickdown.QuickDownloadHelper;
import cn.ixlenia.biz.quickdown.QuickDownloadManager;
import cn.ixlenia.biz.search.SearchPage;
import cn.ixlenia.biz.search.SearchResultPage;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.biz.util.NativeUtil;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.FavoriteDao;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.pojo.AnimationsToastInfo;
import cn.ixlenia.model.pojo.DownloadEventData;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.FavoriteGame;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.module.download.PageNavigator;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page is its own listener for download button clicks and touches, share clicks and bookmark
 * changes; the constructor wires all of them to this instance.
 */
public class GameDetailPage extends BasePage implements View.OnClickListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

	boolean pageLoaded;

	private Resources resources;

	private CheckBox bookmarkCheckBox;
	private ImageButton shareButton;
	private Button downloadButton;
	private TextProcessBar downloadProgressBar;
	private TextProcessBar secondaryProgressBar;

	/**
	 * Record for the game shown when playType is 1. It is null until the first game JSON arrives.
	 * It is replaced by parseGameInfo, the new-task event and the extracting event, and every
	 * other event changes its fields in place.
	 */
	private DownloadRecord downloadRecord;
	/**
	 * response holds the whole JSON posted by the web view and gameInfo holds its "gameInfo"
	 * object. Both stay null until parseGameInfo parses successfully, and onClick, removeFavorite,
	 * addFavorite and refreshView read gameInfo.
	 */
	private JSONObject response;
	private JSONObject gameInfo;
	/**
	 * Value from NineGameClientJSBridge.getPlayType; refreshView has branches for 1, for 0 and for
	 * every other value, and it stays 0 before any JSON is parsed.
	 */
	private int playType;
	/**
	 * When false, refreshView takes the button state from StatisticsReporter and does not read
	 * downloadRecord's status or resultCode.
	 */
	private boolean hasLocalRecord = false;
	/**
	 * Read once from preferences in the constructor, with -1 when the key is absent. A value other
	 * than -1 and 3 sends the download button's click statistics to PushNoticeManager rather than
	 * EventStatReporter.
	 */
	private int alarmType = -1;
	// is it start from notifiction detail activity
	private Boolean fromNotificationDetail = false;
	// is it start from notifiction special activity
	private Boolean fromNotificationSpecial = false;
	// which notifiction id
	private int notificationId = 0;
	/**
	 * Last progress value from PACKAGE_EXTRACTING_DATA_PACKAGE; refreshView shows it only while
	 * status is 6.
	 */
	private double extractProgress = 0.0;
	private FavoriteDao favoriteStore = DaoFactory
			.getDao(FavoriteDao.class);
	/**
	 * Filled lazily on a click from a preference. While it stays null or empty it is read again on
	 * every click.
	 */
	private String fromPage;
	/**
	 * Bundle from the last DOWNLOAD_EVENT_RETRY for the current game; in refreshView, resultCode
	 * 300 shows the pause label only when this is set.
	 */
	Bundle retryBundle;

	/**
	 * The notification-related preferences are read only here, so changing them later has no
	 * effect on a page that is already built.
	 */
	public GameDetailPage(Context context) {
		super(context, R.layout.main_details_page);
		resources = context.getResources();
		webView.setWebViewClient(new GameDetailWebViewClient(this));
		bookmarkCheckBox = (CheckBox) findView(R.id.cbBookmark);
		bookmarkCheckBox.setOnCheckedChangeListener(this);
		shareButton = (ImageButton) findView(R.id.btnShare);
		shareButton.setOnClickListener(this);
		downloadButton = (Button) findView(R.id.btnDownload);
		downloadButton.setOnClickListener(this);
		downloadProgressBar = (TextProcessBar) findView(R.id.pbDownloadProgress);
		secondaryProgressBar = (TextProcessBar) findView(R.id.pbDownloadProgress3);
		// The button also gets touches so that onTouch can pass them on to the progress bar drawn
		// over it.
		downloadButton.setOnTouchListener(this);
		alarmType = host.getPreferences().getInt(
				"pref_key_from_notifictions_alarm_type_detail", -1);
		fromNotificationDetail = host.getPreferences().getBoolean(
				"pref_key_from_notifictions_detail", false);
		fromNotificationSpecial = host.getPreferences().getBoolean(
				"pref_key_from_notifictions_special", false);
		notificationId = host.getPreferences().getInt("pref_key_from_notifictions_id", 0);
	}

	@Override
	public void show(Object data) {
		// Every handler is registered before the URL opens, so the game JSON the page posts after
		// loading reaches handleEvent. hide removes all of them with a single unregister.
		eventBus.register(EventType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT,
				this);
		eventBus
				.register(EventType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW,
						this);
		eventBus.register(EventType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_PREPARE,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_PAUSE,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_RESUME,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_CANCEL,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_PROGRESS_UPDATE,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_COMPLETE,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_ERROR,
				this);
		eventBus.register(EventType.PACKAGE_INSTALLED,
				this);
		eventBus.register(EventType.PACKAGE_START_SILENT_INSTALL,
				this);
		eventBus.register(EventType.PACKAGE_START_EXTRACTING_DATA_PACKAGE,
				this);
		eventBus.register(
				EventType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);
		eventBus.register(EventType.PACKAGE_EXTRACTING_DATA_PACKAGE,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_RETRY,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_PENDING,
				this);
		eventBus.register(EventType.DOWNLOAD_EVENT_QUEUE,
				this);

		// data must be a String URL, and any other type fails the cast. When it is null, no page
		// is opened.
		if (data != null) {
			String url = (String) data;
			webView.open(url);
		}
	}

	@Override
	public void hide() {
		// Order matters here: unregister first, so no event can refresh views that are being
		// released. Next detach the web view from its parent, and only then destroy it.
		eventBus.unregister(this);
		downloadProgressBar.release();
		secondaryProgressBar.release();
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webView.destroy();
		host.releaseWebCache();
	}

	@Override
	public boolean onBackPressed() {
		// Returns false for every back press; the page has no back handling of its own.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		downloadProgressBar.handleTouch(event);
		// Returning false leaves the event unconsumed, so the button's click listener still fires
		// after the bar has seen the touch.
		return false;
	}

	@Override
	public void onClick(View v) {
		// The preference default is "", so fromPage stays empty when the key was never written.
		if (fromPage == null || "".equals(fromPage)) {
			fromPage = host.getPreferences().getString(
					"open_game_detail_page_from_which_page", "");
		}
		// Any exception in either branch, such as a null downloadRecord before JSON has arrived or
		// a missing JSON key, is caught and printed, and the click then does nothing.
		switch (v.getId()) {
		case R.id.btnDownload:
			Button button = (Button) v;
			try {
				// For downloadable games the action depends only on the label refreshView last put
				// on downloadProgressBar. For example, "暂停" pauses, "继续" or "重试" resumes, "下载" or
				// "更新" starts a download, "打开" launches the app and "安装" installs.
				if (playType == 1) {
					String type = downloadProgressBar.getText();
					if ("暂停".equals(type)) {
						PageNavigator.pauseDownload(downloadRecord.gameId,
								downloadRecord.pkgName, true);
						// alarmType 3 and -1 both take the else branch, so only other alarm types
						// are reported to PushNoticeManager.
						if (-1 != alarmType && 3 != alarmType) {
							PushNoticeManager.getInstance().reportPause(alarmType,
									downloadRecord.gameId);
						} else {
							if (fromPage != null && !"".equals(fromPage)) {
							}
						}
					} else if ("继续".equals(type) || "重试".equals(type)) {
						PageNavigator.resumeDownload(downloadRecord.gameId,
								downloadRecord.pkgName);
						if (-1 != alarmType && 3 != alarmType) {
							PushNoticeManager.getInstance().reportResume(alarmType,
									downloadRecord.gameId);
						} else {
							if (fromPage != null && "".equals(fromPage)) {
							}
						}
					} else if ("下载".equals(type) || "更新".equals(type)) {
						startDownload(type);
					} else if ("打开".equals(type)) {
						NineGameClientJSBridge.startupApp(host,
								downloadRecord.pkgName);
						// Click time as 14 digits, year down to seconds; it is sent with the
						// open-click statistic.
						Calendar calendar = Calendar.getInstance();
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						String timeString = simpleDateFormat.format(calendar
								.getTime());
						if (-1 != alarmType && 3 != alarmType) {
							PushNoticeManager.getInstance().logOpenClick(alarmType,
									downloadRecord.gameId);
						} else {
							if (fromPage != null && !"".equals(fromPage)) {
								// The statistic is one backtick-separated string: action, source
								// page, game id, then the time.
								EventStatReporter
										.getInstance()
										.report("btn_open`"
												+ fromPage
												+ "`"
												+ downloadRecord.gameId
												+ "`"
												+ timeString);
							} else {
								StatHelper.reportClick(response,
										"btn_open", null, null, timeString);
							}
						}
					} else if ("安装".equals(type)) {
						// The record is read again from GameDao rather than taken from the
						// in-memory copy, and message 20007 goes to the package handler with it.
						// When no stored record exists, the click does nothing.
						GameDao gameDao = DaoFactory
								.getDao(GameDao.class);
						DownloadRecord result = gameDao.getDownloadRecord(
								downloadRecord.gameId, downloadRecord.pkgName);
						if (result != null) {
							host.getPackageHandler().sendMessage(
									20007,
									result);
							if (-1 != alarmType && 3 != alarmType) {
								PushNoticeManager.getInstance().logInstallClick(alarmType,
										downloadRecord.gameId);
							} else {
								if (fromPage != null
										&& !"".equals(fromPage)) {
									EventStatReporter
											.getInstance()
											.report("btn_install`"
													+ fromPage
													+ "`"
													+ downloadRecord.gameId
													+ "`");
								} else {
									StatHelper.reportClick(response,
											"btn_install", null, null, null);
								}
							}
						}
					}
				} else if (playType == 2) {
					// Web games take their id and URL from gameInfo.base, not from downloadRecord.
					// This branch reports to PushNoticeManager for every alarmType other than -1,
					// including 3.
					JSONObject nineGameInfo = gameInfo
							.getJSONObject("base");
					int id = nineGameInfo.getInt("gameId");
					String homepage = nineGameInfo.getString("serverUrl");
					BusinessUtil.enterWebGame(homepage);
					if (-1 != alarmType) {
						PushNoticeManager.getInstance().logEnterGameClick(alarmType,
								id);
					} else {
						EventStatReporter.getInstance().report("btn_entergame`" + fromPage + "`"
								+ id + "`");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btnShare:
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");

				String gameName;
				String downloadUrl;
				int id;
				// A download record, when present, supplies the name, URL and id. Otherwise they
				// come from gameInfo.base, which throws if gameInfo is still null.
				if (downloadRecord != null) {
					gameName = downloadRecord.gameName;
					downloadUrl = downloadRecord.downloadUrl;
					id = downloadRecord.gameId;
				} else {
					JSONObject basegameinfo = gameInfo
							.getJSONObject("base");
					gameName = basegameinfo.getString("gameName");
					downloadUrl = basegameinfo.getString("serverUrl");
					id = basegameinfo.getInt("gameId");
				}

				PackageManager pm = context.getPackageManager();
				// Each activity that can handle the send intent is checked; when none match, the
				// intent is sent without any text.
				List<ResolveInfo> matches = pm.queryIntentActivities(
						sendIntent, 0);
				if (!matches.isEmpty()) {
					for (ResolveInfo info : matches) {
						// The word put into the share text is "下载" for downloadable games and "点击"
						// for all others.
						String type = "点击";
						if (playType == 1) {
							type = "下载";
						}
						String text = context.getResources().getString(
								R.string.share_nine_game_content, gameName, type,
								downloadUrl);

						// Targets whose package or activity name contains "mms" get the text as
						// sms_body, and all others get EXTRA_TEXT. Because one intent is reused
						// across the loop, it can end up carrying both extras.
						if (info.activityInfo.packageName
								.toLowerCase().contains("mms")
								|| info.activityInfo.name.toLowerCase()
								.contains("mms")) {
							sendIntent.putExtra("sms_body", text);
						} else {
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
					}
				}
				// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
				// Activity.
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(sendIntent);
				EventStatReporter.getInstance().report("btn_share`xqy_xq`" + id + "`");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Builds statistics for a download or update and hands them to the background task. For "下载",
	 * the source is chosen in priority order: special notification, detail notification, alarm,
	 * then search pages. For example, with fromNotificationSpecial set and notificationId 5, from
	 * is "xqy_zt_xx" and index is "5". "更新" keeps fromPage as the source and changes the action to
	 * btn_upgrade.
	 */
	private void startDownload(String btnText) {
		String action = "btn_down";
		String from = fromPage;
		String rid = String.valueOf(downloadRecord.gameId);
		String index = "";

		if ("下载".equals(btnText)) {
			if (fromNotificationSpecial) {
				from = "xqy_zt_xx";
				index = String.valueOf(notificationId);
			} else if (fromNotificationDetail) {
				from = "xqy_xx";
				index = String.valueOf(notificationId);
			} else if (-1 != alarmType) {
				from = PushNoticeManager.getInstance().getSourceTag(alarmType);
			} else {
				// Set when the launching page was a search page. The class name is compared, and
				// the search word becomes the index.
				String theLaunchWindow = host.getPreferences().getString(
						"pref_key_from_which_page", "");
				if (SearchPage.class.getName().equals(theLaunchWindow)
						|| SearchResultPage.class.getName().equals(theLaunchWindow)) {
					from = "xqy_ss";
					index = host.getPreferences().getString("pref_key_search_word_value", "");
				}
			}
		} else {
			action = "btn_upgrade";
		}

		Object info = buildReportInfo(action, from, rid, index);
		startDownloadAsync(gameInfo, info);
	}

	/**
	 * Called from the quick-download path. The label is set to "暂停" even when canResume refuses
	 * and no resume is sent, and any exception is only printed.
	 */
	private void resumeDownload(int gameId, String pkgName) {
		try {
			GameDao gameDao = DaoFactory.getDao(GameDao.class);
			boolean success = gameDao.canResume(gameId, pkgName);
			if (success) {
				PageNavigator.resumeDownload(gameId, pkgName);
			}
			downloadProgressBar.setProgressText(null, "暂停");
			if (-1 != alarmType && 3 != alarmType) {
				PushNoticeManager.getInstance().reportResume(alarmType,
						downloadRecord.gameId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * startDownload passes gameInfo here, not the full response, despite the parameter's name.
	 */
	private void startDownloadAsync(JSONObject response, Object info) {
		BackgroundExecutor.execute(new ReportDownloadTask(this, response, info));
	}

	/**
	 * 收藏游戏
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// refreshView calls setChecked on the checkbox, and that also fires this listener. Only a
		// press by the user on an enabled box gets past this check, so those programmatic changes
		// neither add nor remove favorites.
		if (!buttonView.isEnabled() || !buttonView.isPressed()) {
			return;
		}
		String url = webView.getOriginalUrl();
		if (isChecked) {
			// Adding runs in AddFavoriteTask on the background executor with the page's original
			// URL; removing runs inline.
			BackgroundExecutor.execute(new AddFavoriteTask(this, url));
		} else {
			removeFavorite();
		}
	}

	/**
	 * 构建统计上报的参数
	 */
	private Object buildReportInfo(String action, String from, String rid,
			String index) {
		// An empty source falls back to info built from the whole response. For example, from
		// "xqy_ss" with rid "12" gives createInfo("btn_down", "xqy_ss", "12", searchWord).
		return "".equals(from) ? StatHelper.createInfoFromResponse(response)
				: StatHelper.createInfo(action, from, rid, index);
	}

	/**
	 * 取消收藏游戏
	 */
	private void removeFavorite() {
		// The id comes from the download record, or else from gameInfo.base. When both fail it
		// stays -1, the store is left alone, but the toast and the FAVORITE_REMOVE event with -1
		// still go out.
		int gameId = -1;
		if (downloadRecord != null) {
			gameId = downloadRecord.gameId;
		} else {
			try {
				JSONObject basegameinfo = gameInfo
						.getJSONObject("base");
				gameId = basegameinfo.getInt("gameId");
			} catch (JSONException e) {
			}
		}
		if (gameId != -1) {
			favoriteStore.remove(gameId);
		}
		host.showToast("取消成功!", null, 0, 0);
		eventBus.send(EventType.FAVORITE_REMOVE, gameId,
				3);
	}

	/**
	 * 添加收藏游戏
	 */
	final void addFavorite(String page) {
		// base.gameName and base.gameId are required, and a JSONException on either aborts the
		// whole add. The version, URL, icon, size and category fields are optional and fall back
		// to null or 0.
		try {
			JSONObject basegameinfo = gameInfo
					.getJSONObject("base");
			JSONObject pkg = null;
			if (gameInfo.has("pkg")) {
				pkg = gameInfo.getJSONObject("pkg");
			}
			JSONObject apk = null;
			if (pkg != null && pkg.has("apk")) {
				apk = pkg.getJSONObject("apk");
			}

			String gameName = basegameinfo.getString("gameName");
			int gameId = basegameinfo.getInt("gameId");
			String versionName = null;
			if (apk != null && apk.has("versionName")) {
				versionName = apk.getString("versionName");
			}
			int versionCode = 0;
			if (apk != null && apk.has("versionCode")) {
				versionCode = apk.getInt("versionCode");
			}
			String downloadUrl = null;
			if (apk != null && apk.has("downloadUrl")) {
				downloadUrl = apk.getString("downloadUrl");
			}
			String gameIcon = null;
			if (basegameinfo != null && basegameinfo.has("gameIcon")) {
				gameIcon = basegameinfo.getString("gameIcon");
			}
			long storageSize = 0L;
			if (apk != null && apk.has("fileSize")) {
				storageSize = apk.getLong("fileSize");
			}
			String category = null;
			if (basegameinfo != null && basegameinfo.has("category")) {
				category = basegameinfo.getString("category");
			}

			// copy the cached icon into the favorites folder
			String path = "";
			String blockCacheBaseDir = BusinessUtil.getImagesDir(context).getAbsolutePath();
			// Only the icon URL's path matters. substring keeps the leading slash, so
			// "/img/icon.png" gives "/icon.png", which is appended to the image cache directory.
			String iconPath = gameIcon != null ? URI.create(gameIcon).getPath() : "";
			int index = iconPath.lastIndexOf('/');
			if (index >= 0) {
				String fileName = iconPath.substring(index);
				String imgFile = blockCacheBaseDir + fileName;
				// When the cached file exists it is copied into the favorites image directory, and
				// that copy's path is stored. When no cached file is found under either name, path
				// stays "".
				if (NativeUtil.fileExists(imgFile)) {
					fileName = BusinessUtil.getFavImagesDir(context)
							+ fileName;
					JsonUtil.copyFile(imgFile, fileName);
					path = fileName;
				} else {
					// Second try with another file name. With no '-', every '.' becomes "_.", so
					// "/icon.png" becomes "/icon_.png". With a '-', every '_' is removed.
					if (fileName.indexOf('-') == -1) {
						fileName = fileName.replace(".", "_.");
					} else {
						fileName = fileName.replace("_", "");
					}
					imgFile = blockCacheBaseDir + fileName;
					if (NativeUtil.fileExists(imgFile)) {
						fileName = BusinessUtil.getFavImagesDir(context)
								+ fileName;
						JsonUtil.copyFile(imgFile, fileName);
						path = fileName;
					}
				}
			}
			FavoriteGame game = new FavoriteGame(gameId, gameName,
					versionName, versionCode, page, downloadUrl, gameIcon,
					path, storageSize, 0, category);
			// The store write happens first; then FavoriteAddedTask is posted, FAVORITE_ADD
			// carries the new FavoriteGame, and the collect click is reported.
			favoriteStore.add(game);
			BackgroundExecutor.post(new FavoriteAddedTask(this));
			eventBus.send(EventType.FAVORITE_ADD, game,
					3);
			EventStatReporter.getInstance().report("btn_collect`xqy_xq`" + gameId + "`");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleEvent(DownloadEventMessage msg) {
		Logger.debug("GameDetailPage>>>onReceiveMessage>>" + msg.type);
		switch (msg.type) {
		case WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT:
			// Only JSON from this page's own web view is accepted; other web views post the same
			// event type.
			if (msg.source == webView) {
				int gameId = parseGameInfo(msg);
				// This compares downloadRecord with itself, so it only checks that parseGameInfo
				// produced a record, which means playType was 1.
				if (isCurrentRecord(downloadRecord)) {
					String type = downloadProgressBar.getText();
					// 判断快速下载按钮是否可见可用状态和显示时间是否合法时才显示快速下载toast
					if (QuickDownloadManager.isPendingQuickDownload(gameId)
							&& !QuickDownloadManager.isBrowserShown(gameId)) {
						if (downloadRecord != null) {
							if ("安装".equals(type)) {
								showQuickDownloadToast(
										String.format(
												resources
														.getString(R.string.quick_download_install_title_text),
												downloadRecord.gameName), null, null);
								QuickDownloadManager.markBrowserShown(gameId);
							} else if ("打开".equals(type)) {
								showQuickDownloadToast(
										String.format(
												resources
														.getString(R.string.quick_download_open_title_text),
												downloadRecord.gameName), null, null);
								QuickDownloadManager.markBrowserShown(gameId);
							} else if ("暂停".equals(type)) {
								showQuickDownloadToast(
										String.format(
												resources
														.getString(R.string.quick_download_start_text),
												downloadRecord.gameName), null, null);
								QuickDownloadManager.markBrowserShown(gameId);
							} else if ("下载".equals(type) || "更新".equals(type)) {
								// 通知快速下载设置当前下载对象
								Logger.debug("GameDetailPage>3333>>>>" + type
										+ ",mDownloadRecord="
										+ downloadRecord.gameName);
								// Games not yet downloaded get no toast; gameInfo is handed to the
								// quick-download module through the event bus instead.
								eventBus.send(
										EventType.QUICK_DOWNLOAD_SET_DOWNLOAD_JSONOBJECT,
										gameInfo, 3);
							} else if ("继续".equals(type) || "重试".equals(type)) {
								showQuickDownloadToast(
										String.format(
												resources
														.getString(R.string.quick_download_start_text),
												downloadRecord.gameName), null, null);
								// Paused or failed downloads are resumed automatically here, not
								// only announced.
								resumeDownload(downloadRecord.gameId,
										downloadRecord.pkgName);
								QuickDownloadManager.markBrowserShown(gameId);
							}
						}
					}
				}
			}
			break;
		case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
			DownloadRecord newTask = (DownloadRecord) msg.data;
			// Only new tasks of type 0 for the shown game count. The record is reloaded from the
			// database so that the data-package sizes are merged, and the status and resultCode
			// are then copied from the event.
			if (isCurrentRecord(newTask) && newTask.type == 0) {
				hasLocalRecord = true;
				downloadRecord = loadDownloadRecord(newTask.gameId,
						newTask.pkgName);
				if (downloadRecord != null) {
					downloadRecord.status = newTask.status;
					downloadRecord.resultCode = newTask.resultCode;
					refreshView();
				}
				// 判断快速下载按钮是否可见可用状态和显示时间是否合法时才显示快速下载toast
				int newTaskApkid = newTask.gameId;
				if (QuickDownloadManager.isPendingQuickDownload(newTaskApkid)) {
					// The start toast reads downloadRecord.gameName after the reload above.
					// markBrowserShown runs whether or not the toast was shown.
					if (QuickDownloadManager.hasPendingQuickDownloadPrefix(newTaskApkid)) {
						Logger.debug("GameDetailPage22>>>>>"
								+ newTask.gameId + "," + newTask.gameName);
						showQuickDownloadToast(
								String.format(
										resources
												.getString(R.string.quick_download_start_text),
										downloadRecord.gameName), null, null);
					}
					QuickDownloadManager.markBrowserShown(newTaskApkid);
				}
			}
			break;
		case DOWNLOAD_EVENT_PREPARE:
			DownloadRecord pdr = (DownloadRecord) msg.data;
			if (isCurrentRecord(pdr)) {
				downloadRecord.status = 0;
				downloadRecord.resultCode = pdr.resultCode;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH:
			DownloadRecord rflDownloadRecord = ((DownloadEventData) msg.data).record;
			if (isCurrentRecord(rflDownloadRecord)) {
				downloadRecord.status = 1;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_PAUSE:
			DownloadRecord pauseDr1 = (DownloadRecord) msg.data;
			if (isCurrentRecord(pauseDr1)) {
				downloadRecord.status = 2;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_RETRY:
			// Unlike the other cases, this matches on gameId only. Setting resultCode 300 together
			// with the stored bundle makes refreshView show "暂停" with the pause icon.
			Bundle retryData = (Bundle) msg.data;
			int retryGameId = retryData.getInt("gameId");
			String retryPkgName = retryData.getString("pkgName");
			if (downloadRecord != null && downloadRecord.gameId == retryGameId) {
				retryBundle = retryData;
				downloadRecord.resultCode = 300;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_RESUME:
			DownloadEventData resumeMsgData = (DownloadEventData) msg.data;
			if (isCurrentRecord(resumeMsgData.record)) {
				// Only the status changes; the bytes shown stay as they were until the next
				// progress event.
				downloadRecord.status = 0;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_CANCEL:
			DownloadRecord cancelR = (DownloadRecord) msg.data;
			if (isCurrentRecord(cancelR)) {
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_PROGRESS_UPDATE:
			DownloadEventData progressData = (DownloadEventData) msg.data;
			DownloadRecord progressRecord = progressData.record;
			if (isCurrentRecord(progressRecord)) {
				// Status 1 with resultCode 100 makes refreshView show "暂停" and redraw both bars
				// from these byte counts.
				downloadRecord.status = 1;
				downloadRecord.resultCode = 100;
				downloadRecord.downloadedBytes = progressData.downloadedBytes;
				downloadRecord.fileLength = progressData.totalBytes;

				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_PENDING:
			DownloadRecord pdr2 = (DownloadRecord) msg.data;
			if (isCurrentRecord(pdr2)) {
				downloadRecord.status = 8;
				downloadRecord.resultCode = pdr2.resultCode;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_QUEUE:
			DownloadRecord fdr = (DownloadRecord) msg.data;
			if (isCurrentRecord(fdr)) {
				downloadRecord.status = 7;
				downloadRecord.resultCode = fdr.resultCode;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_COMPLETE:
			DownloadRecord completeR = (DownloadRecord) msg.data;
			if (isCurrentRecord(completeR)) {
				// The length is saved before it is overwritten. The saved-time estimate below uses
				// the size that was shown, which may include a merged data package, not the
				// completed file's own length.
				long shownFileLength = downloadRecord.fileLength;
				downloadRecord.status = 3;
				downloadRecord.resultCode = completeR.resultCode;
				downloadRecord.downloadedBytes = completeR.downloadedBytes;
				downloadRecord.fileLength = completeR.fileLength;

				refreshView();

				// 判断快速下载按钮是否可见可用状态和显示时间是否合法时才显示快速下载toast
				int completeRApkid = completeR.gameId;
				if (QuickDownloadManager.isPendingQuickDownload(completeRApkid)) {
					if (QuickDownloadManager.hasPendingQuickDownloadPrefix(completeRApkid)) {
						Double savedTime = QuickDownloadHelper
								.estimateSavedTime(JsonUtil.toMegabytes(shownFileLength),
										0.07);
						Logger.debug("saveTime===" + savedTime);
						String gameMem = "";
						// Estimates of 60 or more are formatted as minutes and smaller ones as
						// seconds.
						if (savedTime >= 60) {
							gameMem = JsonUtil.formatMinutes(savedTime.intValue());
						} else {
							gameMem = JsonUtil.formatSeconds(savedTime.doubleValue());
						}
						SpannableStringBuilder stylecontents = new SpannableStringBuilder(
								resources
										.getText(R.string.quick_download_save_text)
										+ gameMem);
						// The colour span covers only the appended time text. For example, a
						// 10-character label plus a 3-character time gives a span from 10 to 13.
						int colorstart = stylecontents.length()
								- gameMem.length();
						int end = stylecontents.length();
						ForegroundColorSpan style = new ForegroundColorSpan(
								resources
										.getColor(R.color.toast_content_text_second_color));
						stylecontents.setSpan(style, colorstart, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						showQuickDownloadToast(
								String.format(
										resources
												.getString(R.string.quick_download_complete_text),
										completeR.gameName), gameMem, stylecontents);
					}
				}
			}
			break;
		case DOWNLOAD_EVENT_ERROR:
			DownloadRecord errorR = (DownloadRecord) msg.data;
			if (isCurrentRecord(errorR)) {
				downloadRecord.status = errorR.status;
				downloadRecord.resultCode = errorR.resultCode;
				refreshView();
			}
			break;
		case DOWNLOAD_EVENT_STOP:
			DownloadRecord dr3 = (DownloadRecord) msg.data;
			if (isCurrentRecord(dr3)) {
				downloadRecord.status = dr3.status;
				downloadRecord.resultCode = dr3.resultCode;
				refreshView();
			}
			break;

		// Package
		case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
			DownloadRecord pdr3 = (DownloadRecord) msg.data;
			if (isCurrentRecord(pdr3)) {
				downloadRecord.status = 6;
				downloadRecord.resultCode = 100;
				refreshView();
				// The button stays disabled while data is extracted.
				// PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE or PACKAGE_INSTALLED enables it
				// again.
				downloadButton.setEnabled(false);
			}
			break;
		case PACKAGE_EXTRACTING_DATA_PACKAGE:
			Bundle edpData = (Bundle) msg.data;
			if (edpData != null) {
				DownloadRecord edrd = (DownloadRecord) edpData
						.getParcelable("download_record");
				int edpProgress = edpData
						.getInt("progress");
				if (isCurrentRecord(edrd)) {
					// The whole record is replaced with the one from the bundle, so fields merged
					// by loadDownloadRecord are lost from here on.
					downloadRecord = edrd;
					downloadRecord.status = 6;
					extractProgress = edpProgress;
					refreshView();
					downloadButton.setEnabled(false);
				}
			}
			break;
		case PACKAGE_START_SILENT_INSTALL:
			DownloadRecord installDownloadRecord = (DownloadRecord) msg.data;
			if (isCurrentRecord(installDownloadRecord)) {
				downloadRecord.status = 5;
				downloadRecord.resultCode = installDownloadRecord.resultCode;
				refreshView();
				downloadButton.setEnabled(false);
			}
			break;
		case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE:
			DownloadRecord cleanDownloadRecord = (DownloadRecord) msg.data;
			if (isCurrentRecord(cleanDownloadRecord)) {
				downloadRecord.status = 3;
				downloadRecord.resultCode = cleanDownloadRecord.resultCode;
				refreshView();
				downloadButton.setEnabled(true);
			}
			break;
		case PACKAGE_INSTALLED:
			Bundle infoData = (Bundle) msg.data;
			InstalledGameInfo installedGameInfo = (InstalledGameInfo) infoData
					.getParcelable("installed_game_info");
			// The installed package must match the game id, the package name and playType 1.
			// Clearing hasLocalRecord makes refreshView ask StatisticsReporter for the new state,
			// not read status 3.
			if (downloadRecord != null
					&& downloadRecord.gameId == installedGameInfo.gameId
					&& playType == 1
					&& installedGameInfo.packageName.equals(downloadRecord.pkgName)) {
				hasLocalRecord = false;
				downloadRecord.status = 3;
				downloadRecord.resultCode = 100;
				downloadButton.setEnabled(true);
				refreshView();
			}
			break;
		default:
			super.handleEvent(msg);
			break;
		}
	}

	/**
	 * True only when both records exist and share gameId and pkgName; a null on either side gives
	 * false.
	 */
	private boolean isCurrentRecord(DownloadRecord record) {
		return record != null && downloadRecord != null
				&& record.gameId == downloadRecord.gameId
				&& record.pkgName.equals(downloadRecord.pkgName);
	}

	/**
	 * Returns the game id for playType 1 and 0 in every other case, including a parse failure. For
	 * other play types, downloadRecord keeps whatever value it had before. When pkg or apk is
	 * missing, apkInfo is an empty object, so reading pkgName throws and only the catch branch's
	 * refresh runs.
	 */
	private int parseGameInfo(DownloadEventMessage msg) {
		int apkid = 0;
		String downloadJson = (String) msg.data;
		try {
			Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
					+ webView.getUrl());
			response = new JSONObject(downloadJson);
			gameInfo = response.getJSONObject("gameInfo");
			JSONObject baseInfo = gameInfo.getJSONObject("base");
			JSONObject pkgInfo = null;
			if (gameInfo.has("pkg")) {
				pkgInfo = gameInfo.getJSONObject("pkg");
			}

			JSONObject apkInfo = null;
			if (pkgInfo != null && pkgInfo.has("apk")) {
				apkInfo = pkgInfo.getJSONObject("apk");
			} else {
				apkInfo = new JSONObject();
			}
			playType = NineGameClientJSBridge
					.getPlayType(baseInfo, pkgInfo);
			if (playType == 1) {
				int aid = baseInfo.getInt("gameId");
				apkid = aid;
				String packageName = apkInfo.getString("pkgName");

				// A stored record is preferred. Otherwise a fresh record is built from the JSON,
				// with gameName and downloadUrl defaulting to "".
				DownloadRecord tr = loadDownloadRecord(aid,
						packageName);
				if (tr != null) {
					downloadRecord = tr;
					hasLocalRecord = true;
				} else {
					downloadRecord = new DownloadRecord();
					downloadRecord.versionCode = apkInfo.getInt("versionCode");
					downloadRecord.gameId = aid;
					downloadRecord.pkgName = packageName;
					if (baseInfo.has("gameName")) {
						downloadRecord.gameName = baseInfo.getString("gameName");
					} else {
						downloadRecord.gameName = "";
					}

					if (apkInfo.has("downloadUrl")) {
						downloadRecord.downloadUrl = apkInfo.getString("downloadUrl");
					} else {
						downloadRecord.downloadUrl = "";
					}
				}
			}
			refreshView();
		} catch (JSONException e) {
			refreshView();
		}
		return apkid;
	}

	/**
	 * Returns the base record, or null when none exists. When a data-package record also exists
	 * and both lengths are positive, their sizes are added together. For example, 40 of 100 and 10
	 * of 200 become 50 of 300. A finished base (status 3) then takes the package's status, so the
	 * game only shows as finished once both parts are done.
	 */
	private DownloadRecord loadDownloadRecord(int gameId,
			String packageName) {

		GameDao gameDao = DaoFactory.getDao(GameDao.class);
		DownloadRecord base = gameDao.getDownloadRecord(gameId, packageName);
		DownloadRecord dataPackage = gameDao.getDataPackageRecord(gameId,
				packageName);

		// merge the sizes of both records into one progress
		if (base != null && dataPackage != null && base.fileLength > 0 && dataPackage.fileLength > 0) {
			base.downloadedBytes += dataPackage.downloadedBytes;
			base.fileLength += dataPackage.fileLength;

			if (base.status == 3
					&& dataPackage.status != 3) {
				base.status = dataPackage.status;
			}
		}
		return base;
	}

	/**
	 * Maps the state to the label, icon, enabled flags, bookmark check and bar visibility. The
	 * label it sets is what onClick dispatches on.
	 */
	private void refreshView() {
		String type = "";
		int resId = 0;

		if (playType == 1) {
			downloadButton.setEnabled(true);
			bookmarkCheckBox.setEnabled(true);
			shareButton.setEnabled(true);
			boolean isFavorite = favoriteStore
					.isFavorite(downloadRecord.gameId);
			if (isFavorite) {
				bookmarkCheckBox.setChecked(true);
			} else {
				bookmarkCheckBox.setChecked(false);
			}

			// Without a local record, the state strings "0", "301", "300" and "200" select the
			// labels. Any other value leaves type "" and resId 0, so the final block below changes
			// nothing but the icon.
			if (!hasLocalRecord) {
				String state = StatisticsReporter.getGameState(host,
						downloadRecord.gameId, downloadRecord.pkgName,
						downloadRecord.versionCode);
				if ("0".equals(state)) {
					type = "下载";
					resId = R.drawable.game_detail_btn_icon_download;
				} else if ("301".equals(state)) {
					type = "更新";
					resId = R.drawable.game_detail_btn_icon_download;
				} else if ("300".equals(state)) {
					type = "打开";
					resId = R.drawable.game_detail_btn_icon_open;
				} else if ("200".equals(state)) {
					type = "安装中...";
					downloadButton.setEnabled(false);
				}
			} else {
				// A resultCode other than 100 selects the label by resultCode. Only 100 falls
				// through to the status switch.
				if (downloadRecord.resultCode != 100) {
					switch (downloadRecord.resultCode) {
					case 200:
						type = "继续";
						resId = R.drawable.game_detail_btn_icon_start;
						break;
					case 300:
						if (retryBundle != null) {
							int retryCount = retryBundle.getInt("retryCount");
							int seconds = retryBundle.getInt("seconds");
							type = "暂停";
							resId = R.drawable.game_detail_btn_icon_pause;
						} else {
							type = "继续";
							resId = R.drawable.game_detail_btn_icon_start;
						}
						break;
					case 401:
						type = "安装";
						resId = R.drawable.game_detail_btn_icon_install;
						break;
					default:
						type = "重试";
						resId = R.drawable.game_detail_btn_icon_start;
						break;
					}
				} else {

					switch (downloadRecord.status) {
					case 0:
						type = "暂停";
						resId = R.drawable.game_detail_btn_icon_pause;
						break;
					case 1:
						type = "暂停";
						resId = R.drawable.game_detail_btn_icon_pause;
						secondaryProgressBar.setProgress(JsonUtil.getPercent(
								downloadRecord.downloadedBytes, downloadRecord.fileLength));
						break;
					case 2:
						type = "继续";
						resId = R.drawable.game_detail_btn_icon_start;
						break;
					case 4:
						type = "重试";
						resId = R.drawable.game_detail_btn_icon_start;
						break;
					case 3:
						type = "安装";
						resId = R.drawable.game_detail_btn_icon_install;
						break;
					case 6:
						type = "重试";
						resId = R.drawable.game_detail_btn_icon_pause;
						break;
					case 5:
						type = "安装中...";
						resId = R.drawable.game_detail_btn_icon_install;
						break;
					case 8:
						type = "暂停";
						resId = R.drawable.game_detail_btn_icon_pause;
						break;
					case 7:
						type = "继续";
						resId = R.drawable.game_detail_btn_icon_start;
						break;
					case 9:
						type = "继续";
						resId = R.drawable.game_detail_btn_icon_start;
						break;
					default:
						type = "打开";
						resId = R.drawable.game_detail_btn_icon_open;
						break;
					}
				}

				// Status 6 shows the extraction progress. Other statuses show downloaded over
				// total through JsonUtil.getPercent, or no number when the length is 0.
				if (downloadRecord.status == 6) {
					downloadProgressBar.setProgressText(extractProgress, type);
				} else {
					if (downloadRecord.fileLength != 0) {
						double progress = JsonUtil.getPercent(
								downloadRecord.downloadedBytes, downloadRecord.fileLength);
						downloadProgressBar.setProgressText(progress, type);
					} else {
						downloadProgressBar.setProgressText(null, type);
					}
				}
			}

		} else if (playType == 0) {
			bookmarkCheckBox.setEnabled(true);
			shareButton.setEnabled(true);
			int aid = -1;
			try {
				JSONObject basegameinfo = gameInfo
						.getJSONObject("base");
				aid = basegameinfo.getInt("gameId");
			} catch (JSONException e) {
			}

			boolean isFavorite = false;
			if (aid != -1) {
				isFavorite = favoriteStore.isFavorite(aid);
			}
			if (isFavorite) {
				bookmarkCheckBox.setChecked(true);
			} else {
				bookmarkCheckBox.setChecked(false);
			}

			// Games not yet open get a disabled button. The secondary bar carries the label, and
			// the main bar is hidden.
			type = "即将开放";
			downloadButton.setEnabled(false);
			secondaryProgressBar.setProgressText(null, "即将开放");
			secondaryProgressBar.setBitmap(-1);
			secondaryProgressBar.setVisibility(View.VISIBLE);
			downloadProgressBar.setVisibility(View.GONE);
		} else {
			bookmarkCheckBox.setEnabled(true);
			shareButton.setEnabled(true);
			int aid = -1;
			try {
				JSONObject basegameinfo = gameInfo
						.getJSONObject("base");
				aid = basegameinfo.getInt("gameId");
			} catch (JSONException e) {
			}
			boolean isFavorite = false;
			if (aid != -1) {
				isFavorite = favoriteStore.isFavorite(aid);
			}
			if (isFavorite) {
				bookmarkCheckBox.setChecked(true);
			} else {
				bookmarkCheckBox.setChecked(false);
			}

			type = "进入游戏";
			downloadButton.setEnabled(true);
			downloadProgressBar.setVisibility(View.VISIBLE);
			secondaryProgressBar.setVisibility(View.GONE);
			downloadProgressBar.setBitmap(0);
			downloadButton.setText("");
		}

		// Fixed labels force the main bar to a full 100 and make it the only visible bar. Pause,
		// continue and retry labels keep the progress that was set above.
		if (playType != 0) {
			downloadProgressBar.setBitmap(resId);
			downloadButton.setText("");
			if ("下载".equals(type)) {
				downloadProgressBar.setProgress(100);
				downloadProgressBar.setProgressText(null, "下载");
				downloadProgressBar.setVisibility(View.VISIBLE);
				secondaryProgressBar.setVisibility(View.GONE);
			} else if ("安装".equals(type)) {
				downloadProgressBar.setProgress(100);
				downloadProgressBar.setProgressText(null, "安装");
				downloadProgressBar.setVisibility(View.VISIBLE);
				secondaryProgressBar.setVisibility(View.GONE);
			} else if ("安装中...".equals(type)) {
				downloadProgressBar.setProgress(100);
				downloadProgressBar.setProgressText(null, "安装中...");
				downloadProgressBar.setVisibility(View.VISIBLE);
				secondaryProgressBar.setVisibility(View.GONE);
			} else if ("打开".equals(type)) {
				downloadProgressBar.setProgress(100);
				downloadProgressBar.setProgressText(null, "打开");
				downloadProgressBar.setVisibility(View.VISIBLE);
				secondaryProgressBar.setVisibility(View.GONE);
			} else if ("进入游戏".equals(type)) {
				downloadProgressBar.setProgress(100);
				downloadProgressBar.setProgressText(null, "进入游戏");
				downloadProgressBar.setVisibility(View.VISIBLE);
				secondaryProgressBar.setVisibility(View.GONE);
			}
		}
	}

	public void showQuickDownloadToast(String title, String gameMem,
			SpannableStringBuilder gameMemSpan) {
		AnimationsToastInfo animationsInfo = new AnimationsToastInfo(title,
				gameMem, 1,
				R.drawable.toast_icon_speed,
				R.layout.toast_animation_quick_download);

		// The cast needs the page's context to be an Activity, because the toast is attached to
		// that window's decor view.
		AnimationToast.show(animationsInfo, context, gameMemSpan,
				((Activity) context).getWindow().getDecorView());
	}

}
