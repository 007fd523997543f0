/*
 * Builds and drives the left-side sliding menu. createSlidingMenu attaches the menu to the main
 * activity and routes every menu entry to onClick, which switches pages, reports a stat event and
 * usually closes the menu. The controller also runs the self-upgrade check: it sends a request
 * through the app request manager and receives the reply through the RequestListener callbacks.
 * Those callbacks store a has-new-version flag in preferences, and refreshUpdateState turns that
 * flag into the bottom check label. createSlidingMenu must run first, because the other members
 * use the context, app and slidingMenu fields it sets, and several delegates dereference
 * slidingMenu without a null check.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.base.ui.UpgradeChecker;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.UpgradeRequest;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.system.service.UpgradeService;

import org.json.JSONObject;

/**
 * Deprecation warnings come from calls such as Build.VERSION.SDK and Resources.getDrawable(int)
 * below.
 */
@SuppressWarnings("deprecation")
public class SlidingMenuController implements TextWatcher,
		View.OnClickListener, cn.ixlenia.lib.datadroid.requestmanager.RequestListener {

	private SlidingMenu slidingMenu;

	private Context context;
	
	private NineGameClientApplication app;

	private Button confirmButton;
	
	/**
	 * Storage info view found in the menu layout; getSdcardInfo returns null until initViews has
	 * run.
	 */
	private SDcardInfo sdcardInfo;

	/**
	 * Label that applyUpdateState rewrites; it is the same bottom_check view that is registered
	 * for clicks.
	 */
	private TextView bottomCheckText;

	/**
	 * The context must be a MainActivity, because attachToActivity casts it. The menu layout is
	 * set before initViews so that its findViewById calls can reach the menu's children, and
	 * showContentNow starts with the content in view rather than the menu.
	 */
	public SlidingMenu createSlidingMenu(Context context) {
		this.context = context;
		app = NineGameClientApplication.getInstance();
		slidingMenu = new SlidingMenu(this.context);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_behind_offset);
		slidingMenu.setFadeDegree(0.60f);
		slidingMenu.attachToActivity((MainActivity) this.context,
				SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.sliding_menu);
		slidingMenu.showContentNow();

		initViews();
		return slidingMenu;
	}

	private void initViews() {
		
		sdcardInfo = (SDcardInfo) slidingMenu.findViewById(R.id.sdcard_info);
		
		bindClickListeners();

		refreshUpdateState();

	}

	private void bindClickListeners() {
		
		slidingMenu.findViewById(R.id.packet_manager_lv).setOnClickListener(this);
		View myGiftView = slidingMenu.findViewById(R.id.my_gift_lv);
		myGiftView.setOnClickListener(this);
		slidingMenu.findViewById(R.id.my_follow_lv).setOnClickListener(this);
		slidingMenu.findViewById(R.id.favorite_lv).setOnClickListener(this);
		slidingMenu.findViewById(R.id.feedback_lv).setOnClickListener(this);
		slidingMenu.findViewById(R.id.about_lv).setOnClickListener(this);
		slidingMenu.findViewById(R.id.bottom_setting).setOnClickListener(this);
		slidingMenu.findViewById(R.id.bottom_check).setOnClickListener(this);
		slidingMenu.findViewById(R.id.account_manager_lv).setOnClickListener(this);
		
		bottomCheckText = (TextView)slidingMenu.findViewById(R.id.bottom_check);
		
		// Without a device IMEI (null or empty), the gift entry and its divider line are hidden,
		// so no click can reach my_gift_lv.
		String deviceId = BusinessUtil.getDeviceIMEI(app);
		if ((null == deviceId) || "".equals(deviceId)) {
			myGiftView.setVisibility(View.GONE);
			slidingMenu.findViewById(R.id.my_gift_line).setVisibility(View.GONE);
		} 
		
		// The test entry is visible and clickable only when debug logging is on; onClick checks
		// the same flag again.
		View testPageView = slidingMenu.findViewById(R.id.test_lv);
		if (Logger.isDebugEnabled()) {
			testPageView.setVisibility(View.VISIBLE);
			testPageView.setOnClickListener(this);
		} else {
			testPageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the flag that handleUpdateResult writes; it defaults to false when no check has ever
	 * finished.
	 */
	public void refreshUpdateState() {
		SharedPreferences pref = app.getPreferences();
		boolean hasNewVersion = pref.getBoolean("pref_has_new_version", false);
		applyUpdateState(hasNewVersion);
	}
	
	private void applyUpdateState(boolean hasNewVersion) {
		SharedPreferences pref = app.getPreferences();
		int oldVersion = pref.getInt("pref_old_version", 0);
		Drawable drawable = null;

		// The badge also needs the version stored with the flag to be at least the running one, so
		// it clears after an upgrade. With the flag true, stored 120 and running 120 show the
		// update-available text, while running 121 gives 120 >= 121, which is false, and the
		// up-to-date text.
		if (hasNewVersion && (oldVersion >= NineGameClientApplication.versionCode)) {
			drawable = context.getResources().getDrawable(
					R.drawable.side_bottom_update_has_selector);
			bottomCheckText.setText("有可更新版本");
		} else {
			drawable = context.getResources().getDrawable(
					R.drawable.side_bottom_update_selector);

			bottomCheckText.setText("已经是最新版本");
		}
		bottomCheckText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to its minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		bottomCheckText.setCompoundDrawables(drawable, null, null, null);
	}
	
	public void checkForUpdate(boolean isInitial) {
		Logger.debug("gengxin");
		// && binds tighter than ||, so this reads isInitial || (upgrade service not running &&
		// auto-check preference, default true). An initial call also skips the
		// isUpdateCheckAllowed test below.
		if (isInitial
				|| !JsonUtil.isServiceRunning(context,
						UpgradeService.class.getCanonicalName())
				&& app.getPreferences().getBoolean("auto_check_new_version", true)) {
			// 版本更新检查，检查不强制，只有如下情况，才触发
			if (isInitial || app.isUpdateCheckAllowed()) {
				Logger.debug("gengxin");
				requestVersionCheck();
			}
		}
	}
	
	/**
	 * Sends the SDK string and this package's versionCode, with this controller as listener, so
	 * the reply arrives in onRequestFinished or onRequestError. Any failure here, such as a
	 * package lookup error, is only printed and no request is sent.
	 */
	private void requestVersionCheck() {
		try {
			String sdkVersion = android.os.Build.VERSION.SDK;
			String versionCode = String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
			app.getRequestManager().execute(
					ApiUrls.buildUpgradeCheckRequest(sdkVersion, versionCode),
					this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null bundle, a missing key or the literal {} counts as no new version. Any non-empty JSON
	 * object sets the flag and records the running versionCode, which applyUpdateState later
	 * compares against. A parse failure is caught before anything is stored or posted.
	 */
	private void handleUpdateResult(Bundle bundle) {
		try {
			boolean hasNewVersion = true;
			String newVersionData = null;
			if (null != bundle) {
				newVersionData = bundle.getString(UpgradeRequest.newVersionInfosKey);
			}
			JSONObject newVersionInfos = null;
			if (null != newVersionData
					&& !newVersionData.equals("{}"))
				newVersionInfos = new JSONObject(newVersionData);

			SharedPreferences.Editor edit = app.getPreferences().edit();
			if (newVersionInfos != null && newVersionInfos.length() > 0) {
				edit.putBoolean("pref_has_new_version", hasNewVersion).commit();
				edit.putInt("pref_old_version", NineGameClientApplication.versionCode).commit();
			} else {
				hasNewVersion = false;
				edit.putBoolean("pref_has_new_version", hasNewVersion).commit();
			}

			// Subscribers to HAS_NEW_VERSION receive the same boolean that was just stored.
			NineGameClientApplication.getInstance().getEventBus()
					.post(EventType.HAS_NEW_VERSION, hasNewVersion);

			// The upgrade message box event carries the parsed object itself.
			if (newVersionInfos != null) {
				Logger.debug(newVersionInfos + "");
				app.getEventBus()
						.post(EventType.SHOW_UPGRADE_MESSAGE_BOX, newVersionInfos, 3);
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	/**
	 * Does nothing before createSlidingMenu; passing true animates the menu closed.
	 */
	public void closeMenuAnimated() {
        if (slidingMenu != null) {
        	slidingMenu.showContent(true);
        }
    }
	/**
	 * Returns false when no menu exists yet, instead of throwing.
	 */
	public boolean isBehindMenuShown() {
        return slidingMenu != null ? slidingMenu.isMenuInView() : false;
    }
	

	public boolean hasOpenMenu() {
		return (slidingMenu != null) && slidingMenu.isMenuShowing();
	}
	
	/**
	 * Closes without the animation flag that closeMenuAnimated passes, and only when the menu is
	 * showing.
	 */
	public void closeMenuIfOpen() {
		if ((slidingMenu != null) && slidingMenu.isMenuShowing())
			slidingMenu.showContent();
	}
	
	/**
	 * Unlike hasOpenMenu, this method and the delegates below need createSlidingMenu to have run,
	 * or slidingMenu is null.
	 */
	public boolean isMenuOpen() {
		return slidingMenu.isMenuShowing();
	}

	public void closeMenu() {
		slidingMenu.showContent();
	}

	public void showMenu() {
		slidingMenu.showMenu();
	}

	public void enableSliding(boolean enable) {
		slidingMenu.setSlidingEnabled(enable);
	}
	
	public void setNeedEnable(boolean need) {
		slidingMenu.setNeedEnable(need);
	}
	
	public void setEnableResult(boolean result) {
		slidingMenu.setEnableResult(result);
	}
	
	public boolean isDispatchingTouchEvent() {
		return slidingMenu.getIsDispatchTouchEvent();
	}
	
	
	public void setNeedAutoEnable(boolean autoEnable) {
		slidingMenu.setNeedAutoEnable(autoEnable);
	}

	public void setNeedAddEvent(boolean add) {
		slidingMenu.setNeedAddEvent(add);
	}

	public void setNeedLock(boolean lock) {
		slidingMenu.setNeedLock(lock);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Every entry except test_lv and bottom_check reports a stat event and then closes the menu
	 * with animation.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_manager_lv:
			// When logged in, opens the account page and reports an event carrying the account id,
			// for example 42 gives btn_zone`gd`42`; otherwise it opens the login screen.
			if(AccountController.getInstance().isLoggedIn()) {
				AccountController.getInstance().openPage(PageIds.PAGE_ID_ACCOUNT_MANAGER, null);
				EventStatReporter.getInstance().reportEvent(String.format("btn_zone`gd`%d`",
						Integer.valueOf(AccountController.getInstance().getAccountId())));
			} else {
				app.getLoginManager().showLogin();
				EventStatReporter.getInstance().reportEvent("btn_signin`gd``");
			}
            closeMenuAnimated();
             break;
		case R.id.packet_manager_lv:
			app.getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_SPACE_MANAGER, null),
					3);
			EventStatReporter.getInstance().reportEvent("btn_spacemanagement`gd``");
			closeMenuAnimated();
			break;
			
		case R.id.my_gift_lv:
			// Opens the gift page at tab index 4; a JSON or page-switch failure is printed, and
			// the stat report and menu close still run.
			try {
				JSONObject params = new JSONObject();
				params.put("tabIndex", 4);
				BusinessUtil.switchToPage("gift", params, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			EventStatReporter.getInstance().reportEvent("btn_mygifts`gd``");
			closeMenuAnimated();
			break;
		case R.id.my_follow_lv:
			app.getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_MY_INSTERESTED_GAME, true),
					3);
			EventStatReporter.getInstance().reportEvent("btn_myconcern`gd``");
			closeMenuAnimated();
			break;
		case R.id.favorite_lv:
			app.getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_FAVORITE, null),
					3);
			EventStatReporter.getInstance().reportEvent("btn_favoritefolder`gd``");
			closeMenuAnimated();
			break;
		case R.id.feedback_lv:
			app.getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_FEEDBACK, null),
					3);
			EventStatReporter.getInstance().reportEvent("btn_suggestion`gd``");
			closeMenuAnimated();
			break;
		case R.id.about_lv:
			app.getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_ABOUT, null),
					3);
			EventStatReporter.getInstance().reportEvent("btn_about`gd``");
			closeMenuAnimated();
			break;
		case R.id.test_lv:
			// Re-checks the debug flag, since test_lv is registered for clicks only in debug mode.
			if (Logger.isDebugEnabled())
				openTestPage();
			break;
		case R.id.bottom_setting:
			app.getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_SETTINGS_PAGE, true),
					3);
			EventStatReporter.getInstance().reportEvent("btn_setting`gd``");
			closeMenuAnimated();
			break;
		// While the upgrade service is running, only a toast is shown and no second check starts;
		// this entry leaves the menu open.
		case R.id.bottom_check:
			if (JsonUtil.isServiceRunning(context,UpgradeService.class.getCanonicalName())) {
				app.showToast("已启动后台下载,请稍候...", null, 0, 0);
			} else {
				new UpgradeChecker(this.context).check(true);
			}
			EventStatReporter.getInstance().reportEvent("btn_checkselfupgrade`gd``");
			break;
		}
	}

	/**
	 * Posts the page switch and closes the menu only when the event bus exists.
	 */
	private void openTestPage() {
		DownloadEventBus bus = app.getEventBus();
		if (bus != null) {
			bus.post(EventType.SWITCH_PAGE, 
					new PageRequest(PageIds.PAGE_ID_TEST, null), 
					3);
			closeMenuAnimated();
		}
	}

	public SDcardInfo getSdcardInfo() {
		return sdcardInfo;
	}

	/**
	 * Enables confirmButton only when the text equals the exact phrase, case and spacing included.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		String text = editable.toString();

		confirmButton.setEnabled("hello example".equals(text));
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
	}

	/**
	 * Only request type 1501 is handled; other request types are ignored.
	 */
	@Override
	public void onRequestFinished(Request request, Bundle data) {
		switch (request.getRequestType()) {
		case 1501:
			handleUpdateResult(data);
			break;
		}
	}

	/**
	 * Errors go to the same handler, so an error with no version data stores false for the
	 * has-new-version flag.
	 */
	@Override
	public void onRequestError(Request request, Bundle data,
			int totalItemCount, int requestItemCount) {
		switch (request.getRequestType()) {
		case 1501:
			handleUpdateResult(data);
			break;
		}

	}

	/**
	 * Passes the view to the sliding menu's addIgnoredView; this needs createSlidingMenu to have
	 * run first.
	 */
	public void addIgnoredView(View view) {
		slidingMenu.addIgnoredView(view);
	}
}
