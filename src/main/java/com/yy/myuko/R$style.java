/*
 * Static int values named for the app theme and its dark and light launch themes.
 */
package com.yy.myuko;

public final class R$style {
    public static int Theme_Myuko_App = 2131952874;
    public static int Theme_Myuko_Launch_Dark = 2131952876;
    public static int Theme_Myuko_Launch_Light = 2131952877;
    public R$style() {
    }
}
