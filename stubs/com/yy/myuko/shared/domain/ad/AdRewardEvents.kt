// Stands in for the ad service's server-side reward callbacks (not rebuilt): no fill, so no event ever arrives.
package com.yy.myuko.shared.domain.ad

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

object AdRewardEvents {
    /** (slot code, nonce) */
    val settled: Flow<Pair<String, String>> = emptyFlow()
    val timeouts: Flow<Pair<String, String>> = emptyFlow()

    /** (slot code, nonce, reason) */
    val rejected: Flow<Triple<String, String, String?>> = emptyFlow()
}
