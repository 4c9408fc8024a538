package com.yy.myuko.shared.domain.download.model

/** Why the server accepts or rejects one episode of a batch download. */
enum class BatchEpisodeReason { ELIGIBLE, CACHED, NO_SOURCE, DUPLICATE, UNKNOWN }
