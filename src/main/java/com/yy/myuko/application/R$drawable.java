/*
 * Static int values named for media control icons: close, play, pause, and ten-second fast-forward
 * and rollback.
 */
package com.yy.myuko.application;

public final class R$drawable {
    public static int ic_close = 2131231104;
    public static int ic_fast_forward_10s = 2131231107;
    public static int ic_pause = 2131231118;
    public static int ic_play = 2131231119;
    public static int ic_rollback_10s = 2131231120;
    public R$drawable() {
    }
}
