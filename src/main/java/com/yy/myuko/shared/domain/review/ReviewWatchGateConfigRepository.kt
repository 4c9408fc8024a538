/*
 * Exposes the watch-gate config as a Flow that can emit more than once.
 */
package com.yy.myuko.shared.domain.review

import kotlinx.coroutines.flow.Flow

/** 发评观看门控配置的来源：先给缓存（无则默认），拉到服务端配置后再给一次。 */
interface ReviewWatchGateConfigRepository {
    val config: Flow<ReviewWatchGateConfig>
}
