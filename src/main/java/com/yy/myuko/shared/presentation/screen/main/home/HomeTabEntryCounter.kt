/*
 * Counts inactive-to-active transitions, starting from zero. Calls with true, true, false, true
 * return 1, 1, 1, 2.
 */
package com.yy.myuko.shared.presentation.screen.main.home

/**
 * 首页 tab 的进入计数：每次由不活动变为活动记一次进入，用来区分同一分类的两次进入。
 */
class HomeTabEntryCounter {
    private var entries = 0
    private var active = false

    /** 以当前的活动状态 [mainTabActive] 取进入序号。 */
    fun entryFor(mainTabActive: Boolean): Int {
        if (mainTabActive && !active) entries++
        active = mainTabActive
        return entries
    }
}
