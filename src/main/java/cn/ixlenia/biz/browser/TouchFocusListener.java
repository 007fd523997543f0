/*
 * Gives the touched view focus on press or release when it lacks it. Returning false lets the view
 * still handle the touch itself.
 */
package cn.ixlenia.biz.browser;

import android.view.MotionEvent;
import android.view.View;

class TouchFocusListener implements View.OnTouchListener
{

    final RemotePage page;

    TouchFocusListener(RemotePage remotePage)
    {
        this.page = remotePage;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            if (!v.hasFocus())
            {
                v.requestFocus();
            }
            break;
        }
        return false;
    }

}
