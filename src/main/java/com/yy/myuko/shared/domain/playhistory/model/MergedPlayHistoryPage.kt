/*
 * Carries one page of merged play history with paging info, local-mode and cloud-exhausted flags,
 * its snapshot and an optional cloud fallback error.
 */
package com.yy.myuko.shared.domain.playhistory.model

import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError

data class MergedPlayHistoryPage(
    val histories: List<PlayHistory>,
    val pageIndex: Int,
    val pageInfo: PageInfo,
    val isLocalMode: Boolean,
    val isCloudExhausted: Boolean,
    val snapshot: MergedPlayHistorySnapshot,
    val cloudFallbackError: PlayHistoryError? = null
)
