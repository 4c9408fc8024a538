/*
 * Records that notice presentation has finished by setting noticePresented to true and leaves the
 * rest of the state as it was.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal suspend fun homeViewModelSpecNoticePresented(state: ChangeableState<HomeState>, action: HomeAction.NoticePresentationCompleted): ChangedState<HomeState> =
    state.mutate {
        copy(
            noticePresented = true,
        )
    }
