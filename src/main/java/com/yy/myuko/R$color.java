/*
 * Static int values named for launch window colors, light and dark.
 */
package com.yy.myuko;

public final class R$color {
    public static int launch_window_color = 2131100556;
    public static int launch_window_color_dark = 2131100557;
    public R$color() {
    }
}
