/*
 * Holds what one animated toast displays. The constructor copies each argument unchanged into its
 * public field and does not check the duration or the resource ids.
 */
package cn.ixlenia.model.pojo;

/**
 * What an animated toast shows: a title, an optional second line, its duration (0 short,
 * 1 long), an icon and the layout to inflate (0 = the default one).
 */
public class AnimationsToastInfo {

    public String title;
    public String content;
    public int duration;
    public int iconResId;
    public int layoutResId;

    public AnimationsToastInfo(String title, String content, int duration, int iconResId, int layoutResId) {
        this.title = title;
        this.content = content;
        this.duration = duration;
        this.iconResId = iconResId;
        this.layoutResId = layoutResId;
    }
}
