/*
 * Holds one process-wide foreground flag that starts as true and can be observed as a StateFlow.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 进程内的前后台状态（默认前台）：由应用的生命周期观察者写入，RDIC 链路与心跳读取。
 */
object RdicAppVisibility {
    val foreground: MutableStateFlow<Boolean> = MutableStateFlow(true)
}
