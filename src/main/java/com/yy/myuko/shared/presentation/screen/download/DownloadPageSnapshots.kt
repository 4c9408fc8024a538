package com.yy.myuko.shared.presentation.screen.download

/** 从磁盘快照构造缓存页初态（非加载中）。 */
fun CacheListSnapshot.toInitialState(): CacheListState =
    CacheListState(
        isLoading = false,
        cachingSummary = summary?.toUi(),
        videoItems = items.map { it.toUi() },
        storageFooterText = storageFooterText,
    )
