package com.yy.myuko.shared.domain.cache.model

/** 本地缓存条目的状态（对应下载分片状态）。 */
enum class CacheStatus { PENDING, QUEUED, PROBING, DOWNLOADING, WAITING_CREDENTIAL, PAUSED, FAILED, COMPLETED }
