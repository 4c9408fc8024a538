/*
 * Retries a failed list load through the view model's shared retry path; the action is ignored
 * unless isListLoadFailed() holds for the current snapshot.
 */
package com.yy.myuko.shared.presentation.screen.film

internal class RetryFailedLoadSpec(
    private val viewModel: AllFilmViewModel,
) {
    suspend operator fun invoke(
        state: com.freeletics.flowredux2.ChangeableState<AllFilmState>,
        action: AllFilmAction.RetryFailedLoad,
    ): com.freeletics.flowredux2.ChangedState<AllFilmState> = when {
        !state.snapshot.isListLoadFailed() -> state.noChange()
        else -> state.mutate { viewModel.retryFailedLoad(this) }
    }
}
