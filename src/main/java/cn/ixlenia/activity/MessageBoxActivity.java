/*
 * Hosts one PageManager on a bare frame layer and opens the page whose PageIds ordinal arrives as
 * dialog_id, together with extra_bundle. Back presses and the resume, pause and destroy calls all
 * go to that manager.
 */
package cn.ixlenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.base.page.PageManager;

/**
 * Shows one of PageJumper's dialogs (a page id's ordinal, with its extra bundle) over whatever is
 * on screen; the activity ends when the dialog closes.
 */
public class MessageBoxActivity extends Activity {
    PageManager pageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layer = new FrameLayout(this);
        setContentView(layer);
        pageManager = new PageManager(this, layer);
        // With this set, closing the last page finishes the activity, so no empty screen is left
        // behind.
        pageManager.setFinishActivityWhenEmpty(true);
        int dialogId = getIntent().getIntExtra("dialog_id", -1);
        // A missing id (-1), an id equal to or above the number of constants, or an open that
        // returns null all end the activity at once.
        if (dialogId < 0 || dialogId >= PageIds.values().length
                || pageManager.open(PageIds.values()[dialogId], getIntent().getBundleExtra("extra_bundle")) == null) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!pageManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageManager.onPause();
    }

    @Override
    protected void onDestroy() {
        pageManager.onDestroy();
        super.onDestroy();
    }
}
