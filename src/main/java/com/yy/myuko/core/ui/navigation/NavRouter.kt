/*
 * Routing contracts: a marker type for routes, an optional composable effect a route runs, a guard
 * that can drop a navigation, and the latest navigation start time per route class.
 */
package com.yy.myuko.core.ui.navigation

import androidx.compose.runtime.Composable
import kotlin.reflect.KClass
import kotlin.time.TimeSource

/**
 * 路由：每个页面的路由类型（可序列化的对象或数据类）实现此接口。
 */
interface NavRouter

/**
 * 路由自带的组合期效果：路由条目在组合页面前调用 [ApplyEffect]。
 */
interface RouteComposeEffect {
    @Composable
    fun ApplyEffect()
}

/**
 * 导航守卫：[shouldProceed] 返回 false 时丢弃本次跳转。
 */
fun interface NavGuard {
    fun shouldProceed(route: NavRouter): Boolean
}

/**
 * 每种路由最近一次开始跳转的时刻（单调时钟），供页面计算进入耗时。
 */
object NavigationStartMarks {
    private val marks = HashMap<KClass<*>, TimeSource.Monotonic.ValueTimeMark>()

    fun mark(type: KClass<out NavRouter>) {
        val now = TimeSource.Monotonic.markNow()
        // Guarded map, so a newer mark for the same class replaces the older one.
        synchronized(marks) { marks[type] = now }
    }

    fun recentMark(type: KClass<out NavRouter>): TimeSource.Monotonic.ValueTimeMark? =
        synchronized(marks) { marks[type] }
}
