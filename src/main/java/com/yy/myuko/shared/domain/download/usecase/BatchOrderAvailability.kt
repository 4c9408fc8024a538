/*
 * A flag callers observe to learn whether placing batch orders should be held back.
 */
package com.yy.myuko.shared.domain.download.usecase

import kotlinx.coroutines.flow.StateFlow

/** 批量下单是否暂不可用（服务端未开放或被限流时为 true）。 */
interface BatchOrderAvailability {
    val batchOrderUnavailable: StateFlow<Boolean>
}
