package com.yy.myuko.shared.presentation.screen.main.me

import kotlinx.serialization.Serializable

/**
 * "我的"页记录区（历史）的账号快照，存于 meRecords 缓存。[historyKnown] 为 false 时历史部分未知，
 * 不能当作空列表用。
 */
@Serializable
internal data class MeRecordsSnapshot(
    val historyKnown: Boolean = false,
    val histories: List<HistorySnap> = emptyList(),
    val historyTotal: Int? = null,
)
