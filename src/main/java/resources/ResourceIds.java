/*
 * Exposes four string resource ids from the generated R class as public constants under neutral
 * names.
 */
package resources;

public final class ResourceIds {
    public static final int firstResId = R.string.ad_icon_description;
    public static final int secondResId = R.string.max_ad_gl_error_uninitialized;
    public static final int thirdResId = R.string.mute;
    public static final int fourthResId = R.string.unmute;
}
