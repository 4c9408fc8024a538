package com.yy.myuko.shared.domain.playhistory.service

import com.yy.myuko.shared.domain.playhistory.model.PlayHistoryPendingSync

/** 同步计划：本轮要发往云端的记录，以及被折叠掉的旧记录。 */
internal data class PendingSyncPlan(
    val toSend: List<PlayHistoryPendingSync>,
    val superseded: List<PlayHistoryPendingSync>,
)
