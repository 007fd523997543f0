/*
 * Caches the rank, name, count, state and follow button views of one NewGameExpectAdapter row.
 */
package cn.ixlenia.biz.main;

import android.widget.Button;
import android.widget.TextView;

class NewGameExpectViewHolder {

    NewGameExpectViewHolder(NewGameExpectPanel panel) {
        this.panel = panel;
    }

    TextView rank;
    TextView appName;
    TextView num;
    TextView state;
    Button button;

    final NewGameExpectPanel panel;
}
