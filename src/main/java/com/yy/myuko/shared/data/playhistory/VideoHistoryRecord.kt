package com.yy.myuko.shared.data.playhistory

import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** 本机的一条视频播放记录（领域形式）。 */
typealias VideoHistoryRecord = PlayHistory
