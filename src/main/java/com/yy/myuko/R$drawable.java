/*
 * Static int values named for launch cover and window drawables, including a dark window
 * background variant.
 */
package com.yy.myuko;

public final class R$drawable {
    public static int launch_cover_bg = 2131231793;
    public static int launch_window_bg = 2131231794;
    public static int launch_window_bg_dark = 2131231795;
    public static int launch_window_image = 2131231796;
    public R$drawable() {
    }
}
