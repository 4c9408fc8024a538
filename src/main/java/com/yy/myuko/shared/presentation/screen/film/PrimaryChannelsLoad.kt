/*
 * Loads the primary channels when the screen opens, preferring the use case's cached categories
 * over a remote call. Either success path hands the list to the model's resolvePrimaryChannels.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage

/**
 * 进屏加载渠道：缓存命中且非空时直接使用缓存结果，否则走远端用例；
 * 失败时发出提示并进入 [PrimaryChannelsLoadState.Error]。
 */
internal class PrimaryChannelsLoad(private val model: AllFilmViewModel) {
  suspend operator fun invoke(
    state: ChangeableState<AllFilmState>,
  ): ChangedState<AllFilmState> {
    // An empty cached list counts as a miss, so the remote call still runs.
    val cached = model.getCategoriesUseCase.cached()
      ?.categories
      ?.takeIf { it.isNotEmpty() }
    if (cached != null) {
      return state.mutate {
        // The cache flag is set only on this path, and CategoriesFallback clears it after a
        // refetch.
        model.resolvePrimaryChannels(this, cached).copy(isRevalidatingPrimaryChannels = true)
      }
    }
    return model.getCategoriesUseCase().fold(
      { error ->
        model.poseEffect(AllFilmEffect.ShowMessage(friendlyLoadErrorMessage(error)))
        state.mutate {
          // Both loading flags are cleared so the state does not stay in a loading mode after the
          // failure.
          copy(
            primaryChannelsLoadState = PrimaryChannelsLoadState.Error(error),
            isPullToRefresh = false,
            isLoading = false,
          )
        }
      },
      { result ->
        state.mutate {
          model.resolvePrimaryChannels(this, result.categories)
        }
      }
    )
  }
}
