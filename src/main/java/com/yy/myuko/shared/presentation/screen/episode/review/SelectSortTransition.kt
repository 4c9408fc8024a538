/*
 * Switches the review sort order and ignores a repeat of the current one. switchSort gets a
 * function that applies withoutBlockedAuthors, using the account id read from the session tracker
 * when that function runs.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SelectSortTransition(private val spec: ReviewStateMachineSpec) {
    suspend operator fun invoke(
        state: ChangeableState<ReviewState>, sort: ReviewAction.SelectSort,
    ): ChangedState<ReviewState> =
        if (state.snapshot.sortType == sort.sortType) {
            state.noChange()
        } else {
            state.mutate {
                switchSort(sort.sortType) {
                    spec.withoutBlockedAuthors(it, spec.accountSessionTracker.snapshot().accountId)
                }
            }
        }
}
