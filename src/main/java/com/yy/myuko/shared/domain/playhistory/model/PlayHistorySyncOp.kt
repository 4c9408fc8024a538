package com.yy.myuko.shared.domain.playhistory.model

/** 播放历史待同步操作。 */
enum class PlayHistorySyncOp { UPSERT, DELETE_VIDEO }
