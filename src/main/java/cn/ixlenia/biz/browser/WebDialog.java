/*
 * Shows a URL in a web view laid out as a dialog or as a full-screen panel over a tappable
 * background. The constructor reads owner, url, callbackId and dp layout options from its argument
 * map and computes the layout once. show opens the URL, a tap on the background sends POP_PAGE,
 * and hide passes the options JSON to the owner tab's callback before it destroys the web view.
 * setOptions may replace that JSON at any time before hide, and runScript forwards scripts to the
 * dialog's own web view.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.ixlenia.R;
import cn.ixlenia.api.bridge.BrowserCallbackHelper;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.browser.DialogWebView;
import cn.ixlenia.biz.base.page.BaseDialog;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.log.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog extends BaseDialog implements View.OnClickListener
{

    private ViewGroup background;
    private ViewGroup container;
    private DialogWebView dialogWebView;
    private Animation animation;
    private WebView owner;
    /**
     * Payload handed to the owner's callback on hide; empty unless setOptions supplies one.
     */
    private JSONObject options = new JSONObject();
    /**
     * -1 means not given; layoutDialog also turns a size that is too large into -1, which
     * RelativeLayout.LayoutParams reads as MATCH_PARENT.
     */
    private int width = -1;
    private int height = -1;
    private int left = -1;
    private int top = -1;
    private boolean animationEnabled = false;
    private String url;
    private String callbackId;

    public WebDialog(Context context, HashMap arguments)
    {
        super(context, R.layout.web_dialog);
        applyArguments(arguments);
    }

    private void applyArguments(HashMap arguments)
    {
        displayType = DisplayType.TYPE_DIALOG;
        dialogWebView = (DialogWebView)findView(R.id.webview);
        // Device-specific background color for the dialog web view
        if("HTC Sensation XE with Beats Audio".equals(Build.MODEL))
        {
            dialogWebView.setBackgroundColor(0xffffff);
        } else
        {
            // Every other model gets 0, a fully transparent color.
            dialogWebView.setBackgroundColor(0);
        }
        container = (ViewGroup)findView(R.id.web_container);
        background = (ViewGroup)findView(R.id.web_dialog_background);
        background.setOnClickListener(this);
        if(arguments != null)
        {
            owner = (WebView)arguments.get("owner");
            url = (String)arguments.get("url");
            Logger.debug((new StringBuilder()).append("webdialog url:").append(url).toString());
            callbackId = (String)arguments.get("callbackId");
            Logger.debug((new StringBuilder()).append("callbackId:").append(callbackId).append(",").append(url).toString());
            JSONObject layoutOptions = (JSONObject)arguments.get("options");
            // Each key is read on its own, so a missing or non-integer key leaves only that value
            // at -1 and the others still apply; values are given in dp and converted to px.
            if(layoutOptions != null)
            {
                try
                {
                    width = JsonUtil.dpToPx(context, layoutOptions.getInt("width"));
                }
                catch(JSONException ignored) { }
                try
                {
                    height = JsonUtil.dpToPx(context, layoutOptions.getInt("height"));
                }
                catch(JSONException ignored) { }
                try
                {
                    left = JsonUtil.dpToPx(context, layoutOptions.getInt("left"));
                }
                catch(JSONException ignored) { }
                try
                {
                    top = JsonUtil.dpToPx(context, layoutOptions.getInt("top"));
                }
                catch(JSONException ignored) { }
            }
        }
        // Passing false lets the computed fit choose between the dialog and normal display types.
        layoutDialog(left, top, width, height, false);
    }

    /**
     * Clamps the requested px box to the screen, applies it to the container and stores the
     * results back into left, top, width and height. A width that is not positive or is wider than
     * the screen becomes -1 with x set to 0. A box that would cross the right edge is shifted
     * left: on a 720 px screen, w 400 and x 500 give x 320. Height is handled the same way against
     * the screen height.
     */
    private void layoutDialog(int x, int y, int w, int h, boolean keepDisplayType)
    {
        // widthFit / heightFit: the dialog fills the whole screen in that direction
        boolean widthFit = false;
        // heightFit starts true and is cleared only when a positive height fits on the screen,
        // matching what widthFit records for the width.
        boolean heightFit = true;
        int maxScreenWidth;
        int maxScreenHeight;
        int currentWidth;
        int currentHeight;
        if(w > 0)
        {
            maxScreenWidth = JsonUtil.getScreenWidth(context);
            currentWidth = w;
            if(currentWidth > maxScreenWidth)
            {
                currentWidth = -1;
                x = 0;
                widthFit = true;
            } else
            if(currentWidth + x > maxScreenWidth)
            {
                x = maxScreenWidth - currentWidth;
            } else
            {
                widthFit = false;
            }
        } else
        {
            x = 0;
            currentWidth = -1;
            widthFit = true;
        }
        if(h > 0)
        {
            maxScreenHeight = JsonUtil.getScreenHeight(context);
            currentHeight = h;
            if(currentHeight > maxScreenHeight)
            {
                currentHeight = -1;
                y = 0;
            } else
            if(currentHeight + y > maxScreenHeight)
            {
                y = maxScreenHeight - currentHeight;
                heightFit = false;
            } else
            {
                heightFit = false;
            }
        } else
        {
            y = 0;
            currentHeight = -1;
        }
        left = x;
        top = y;
        height = currentHeight;
        width = currentWidth;
        Logger.debug((new StringBuilder()).append("dialog width:").append(width).append(" , height:").append(height).append(" , left:").append(left).append(" , top:").append(top).toString());
        if(!keepDisplayType)
        {
            // Filling the screen in both directions makes this a normal page; any smaller box is
            // shown as a dialog.
            if(widthFit && heightFit)
            {
                displayType = DisplayType.TYPE_NORMAL;
            } else
            {
                displayType = DisplayType.TYPE_DIALOG;
            }
        }
        // A width or height of -1 here makes the container match its parent on that axis.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // left or top is still -1 only when a fitting size was given without that position. The
        // container is then centred on that axis.
        if(left == -1 && top == -1)
        {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else if(left == -1)
        {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if(top == -1)
        {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        layoutParams.setMargins(left, top, 0, 0);
        container.setLayoutParams(layoutParams);
        container.requestLayout();
    }

    public void setOptions(Object param)
    {
        try
        {
            if(param != null)
            {
                // An argument that is not a JSONObject throws ClassCastException, which is logged,
                // and the old options stay.
                this.options = (JSONObject)param;
            }
        }
        catch(Exception ex)
        {
            Logger.error((new StringBuilder()).append("confirmDialog error : ").append(ex).toString());
        }
    }

    @Override
    public void show(Object param)
    {
        // Without a URL nothing is opened, but the animation step still runs.
        if(url != null)
        {
            dialogWebView.open(url);
        }
        startAnimation();
    }

    private void startAnimation()
    {
        if(animationEnabled)
        {
            if(animation == null);
            container.startAnimation(animation);
        }
    }

    @Override
    public void hide()
    {
        super.hide();
        // The callback runs after super.hide and before the web view is destroyed; owner is cast
        // to BrowserTab, so any other WebView type makes this call throw.
        if(owner != null && callbackId != null)
        {
            Logger.debug((new StringBuilder()).append("id:").append(callbackId).append(" , ").append(options).toString());
            BrowserCallbackHelper.invokeCallback((BrowserTab)owner, callbackId, options);
        }
        // A web view that is already destroyed, for example by release, is left alone here.
        if(dialogWebView != null && !dialogWebView.isDestroyed())
        {
            ViewGroup parent = (ViewGroup)dialogWebView.getParent();
            if(parent != null)
            {
                parent.removeView(dialogWebView);
            }
            dialogWebView.destroy();
        }
    }

    @Override
    public void onResult(int requestCode, String action, String fileName, String resultJson)
    {
    }

    @Override
    public void onUrl(String url)
    {
    }

    @Override
    public void onError(NetworkInfo networkInfo)
    {
    }

    @Override
    public void onVisibilityChanged(boolean hidden)
    {
    }

    @Override
    public void release()
    {
        if(dialogWebView != null)
        {
            dialogWebView.destroy();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the background view is registered with this listener, and a tap on it closes the
        // dialog through POP_PAGE.
        switch(v.getId())
        {
        default:
            break;

        case R.id.web_dialog_background:
            eventBus.send(EventType.POP_PAGE, null, 3);
            break;
        }
    }

    @Override
    public void runScript(String callbackId, String url)
    {
        // After the base handling, the script runs in the dialog's own web view rather than in the
        // owner's.
        super.runScript(callbackId, url);
        BrowserCallbackHelper.executeScript(dialogWebView, callbackId, url, false);
    }

}
