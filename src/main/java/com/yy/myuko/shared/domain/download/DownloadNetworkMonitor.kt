package com.yy.myuko.shared.domain.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** 下载可用的网络状态：是否在线、默认网络切换信号。 */
interface DownloadNetworkMonitor : AutoCloseable {
    /** 默认网络可用于下载时为 true。 */
    val isOnline: StateFlow<Boolean>

    /** 默认网络换了一个（handle 变化）时发一次。 */
    val defaultNetworkSwitches: Flow<Unit>

    /** 回到前台时重新探测默认网络。 */
    fun onAppForeground()
}
