/*
 * Shows a one-line storage summary: it gets free and total bytes of the chosen partition through
 * StatFs and formats both into a string resource. Both constructors fill the line at once, and
 * refresh recomputes it on demand.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

/** The menu's storage line: free and total space of the external storage (or the data partition). */
public class SDcardInfo extends TextView {

    public SDcardInfo(Context context) {
        super(context);
        refresh();
    }

    public SDcardInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    /** Reads the space again and shows it. */
    public void refresh() {
        // External storage is measured only while it is mounted; otherwise the data partition is
        // used.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        long total = 0;
        long free = 0;
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Bytes are the block count times the block size in long arithmetic, so large volumes
            // do not overflow an int.
            total = stat.getBlockCountLong() * stat.getBlockSizeLong();
            free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            // Storage not readable: shown as zero.
        }
        setText(getContext().getString(cn.ixlenia.R.string.sdcard_info_text,
                Formatter.formatFileSize(getContext(), free), Formatter.formatFileSize(getContext(), total)));
    }
}
