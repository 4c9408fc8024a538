/*
 * Removes all danmaku by one author: sends one RemoveDanmakuFromHost effect per matching id, then
 * filters those entries out of the state list.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 删除指定作者的全部弹幕，并通知 Host 逐条移除。
 */
internal class RemoveDanmakuByAuthorHandler(
    private val machine: DanmakuStateMachine,
) {
    suspend fun invoke(
        state: ChangeableState<DanmakuState>,
        danmaku: DanmakuAction.RemoveDanmakuByAuthor,
    ): ChangedState<DanmakuState> {
        // The ids are read from the snapshot before mutate, so the effects name exactly the
        // entries the filter below drops; no match sends no effect.
        val removedIds = state.snapshot.danmakuList
            .asSequence()
            .filter { it.authorId == danmaku.authorId }
            .map { it.id }
            .toList()

        removedIds.forEach { id ->
            machine.onEffect(DanmakuEffect.RemoveDanmakuFromHost(id))
        }
        return state.mutate {
            copy(
                danmakuList = danmakuList.filterNot { it.authorId == danmaku.authorId },
            )
        }
    }
}
