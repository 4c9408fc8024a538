/*
 * Loads the reward hint and writes it only if the same video is still shown when the result
 * arrives.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.review.usecase.ReviewRewardHint

/** 加载奖励提示；仅当视频未切换且提示有变化时写入状态。 */
internal suspend fun ReviewStateMachineSpec.reviewRewardHintStep(
        state: ChangeableState<ReviewState>
    ): ChangedState<ReviewState> {
        // 加载前记下当前视频，写入时据此判断视频是否已切换
        val videoId = state.snapshot.videoId
        val hint = loadRewardHint()
        // The check runs inside mutate against the current state, so a hint for a video that was
        // left during loading is dropped.
        return state.mutate { withRewardHint(videoId, hint)(this) }
    }

private fun withRewardHint(
        videoId: String,
        hint: ReviewRewardHint?
    ): ReviewState.() -> ReviewState = {
        if (this.videoId != videoId || this.rewardHint == hint) this else this.copy(
            rewardHint = hint
        )
    }
