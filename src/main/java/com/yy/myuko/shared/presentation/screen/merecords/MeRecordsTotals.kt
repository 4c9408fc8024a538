package com.yy.myuko.shared.presentation.screen.merecords

import com.yy.myuko.business.base.domain.PageInfo

/**
 * The count a records section shows beside its title: the server's total when it gives one,
 * never fewer than the items loaded; null (unknown) when the server gives no total while more
 * pages exist upstream.
 */
fun meRecordsDisplayTotal(pageInfo: PageInfo, upstreamHasMore: Boolean, loadedCount: Int): Int? =
    when {
        pageInfo.total > 0 -> maxOf(pageInfo.total, loadedCount)
        upstreamHasMore -> null
        else -> loadedCount
    }
