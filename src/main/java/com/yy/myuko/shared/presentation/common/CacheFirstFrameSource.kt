package com.yy.myuko.shared.presentation.common

/** Where a cache-first page got its first visible frame from; [tag] goes into the report line. */
enum class CacheFirstFrameSource(val tag: String) {
    Cache("cache"),
    Network("network"),
    Failed("failed"),
}
