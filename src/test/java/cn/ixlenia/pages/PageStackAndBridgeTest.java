package cn.ixlenia.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.ixlenia.api.bridge.BridgeRequest;
import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.biz.base.ui.TextProcessBar;
import cn.ixlenia.biz.browser.ForumPage;
import cn.ixlenia.biz.browser.GameDetailPage;
import cn.ixlenia.biz.browser.SpecialWebPage;
import cn.ixlenia.biz.browser.TitledWebPage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PageStackAndBridgeTest {

    private Activity activity;
    private FrameLayout container;
    private PageManager pages;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        pages = new PageManager(activity, container);
    }

    @After
    public void tearDown() {
        pages.onDestroy();
    }

    private void post(EventType type, Object data) {
        NineGameClientApplication.getInstance().getEventBus().post(type, data, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchPageOpensThePageOfTheIdAndPopPageClosesIt() {
        post(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_GAME_DETAIL,
                "file:///android_asset/html/game/detail.html?gameId=7"));
        assertTrue(pages.getTopPage() instanceof GameDetailPage);
        assertEquals(1, container.getChildCount());

        post(EventType.POP_PAGE, null);
        assertNull(pages.getTopPage());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void fullscreenPageHasNoTitleBarWhileCommonPageHasOne() {
        pages.open(PageIds.PAGE_ID_FULLSCREEN_COMMON, null);
        SpecialWebPage fullscreen = (SpecialWebPage) pages.getTopPage();
        assertFalse(fullscreen instanceof TitledWebPage);
        assertEquals(0, fullscreen.getPageMode());

        pages.open(PageIds.PAGE_ID_SPECIAL, null);
        assertEquals(1, ((SpecialWebPage) pages.getTopPage()).getPageMode());
        // the full-screen page below is hidden while a normal page covers it
        assertEquals(android.view.View.GONE, fullscreen.getView().getVisibility());

        assertTrue(pages.onBackPressed());
        assertEquals(fullscreen, pages.getTopPage());
        assertEquals(android.view.View.VISIBLE, fullscreen.getView().getVisibility());
    }

    @Test
    public void backClosesTheTopPageAndIsLeftToTheActivityWhenNoneIsOpen() {
        pages.open(PageIds.PAGE_ID_FORUM, null);
        assertTrue(pages.getTopPage() instanceof ForumPage);
        assertTrue(pages.onBackPressed());
        assertFalse(pages.hasPages());
        assertFalse(pages.onBackPressed());
    }

    @Test
    public void anIdWithoutPageOpensNothing() {
        assertNull(pages.open(PageIds.PAGE_ID_TEST, null));
        assertFalse(pages.hasPages());
    }

    @Test
    public void callbackReachesThePageThatCalled() {
        BrowserTab tab = new BrowserTab(activity);
        org.json.JSONArray rows = new org.json.JSONArray().put(5);
        NineGameClientJSBridge.callbackJS(tab, "cb1", true, "", rows);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(tab).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:"));
        assertTrue(script, script.contains(".callback(\"cb1\",{"));
        assertTrue(script, script.contains("\"data\":[5]"));
        assertTrue(script, script.contains("\"success\":true"));
    }

    @Test
    public void bridgeKnowsTheTaskMethodsAndRefusesOthers() {
        NineGameClientJSBridge bridge = new NineGameClientJSBridge(new BrowserTab(activity));
        assertTrue(bridge.dispatch(new BridgeRequest(
                "{\"clz\":\"client\",\"method\":\"setTitle\",\"args\":{\"title\":\"T\"}}")));
        assertFalse(bridge.dispatch(new BridgeRequest("{\"clz\":\"client\",\"method\":\"noSuchCall\"}")));
    }

    @Test
    public void progressBarKeepsTheBareLabelTheButtonActsOn() {
        TextProcessBar bar = new TextProcessBar(activity);
        bar.setProgressText(42.5, "暂停");
        assertEquals("暂停", bar.getText());
        assertEquals(42.5, bar.getProgress(), 0.0);
        bar.setProgressText(null, "安装");
        assertEquals("安装", bar.getText());
        assertEquals(42.5, bar.getProgress(), 0.0);
    }
}
