package me.selnelin.consumer.vo;

/**
 * Whether one of the app's screens is in front. Set by lyBaseActionBarActivity on resume and pause.
 */
public class ActivityStatusVo {
    private static boolean visible;

    public static boolean isVisible() {
        return visible;
    }

    public static void setVisible() {
        visible = true;
    }

    public static void setInvisible() {
        visible = false;
    }
}
