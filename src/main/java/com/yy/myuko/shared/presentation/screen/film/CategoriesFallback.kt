/*
 * Refetches the categories and merges them in one mutate. A failed call becomes null through
 * getOrNull and is treated like an unusable result.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 重新拉取渠道：只有非缓存回退的非空远端结果且包含当前分类时才替换 primaryChannels，
 * 否则保留当前渠道；无论结果如何都清除缓存渠道标记。
 */
internal class CategoriesFallback(private val model: AllFilmViewModel) {
  suspend operator fun invoke(
    state: ChangeableState<AllFilmState>,
  ): ChangedState<AllFilmState> {
    val fresh = model.getCategoriesUseCase()
      .getOrNull()
      ?.takeIf { !it.isCacheFallback }
      ?.categories
      ?.takeIf { it.isNotEmpty() }
    return state.mutate {
      copy(
        primaryChannels = if (fresh != null && fresh.any { it.id == categoryId }) {
          fresh
        } else {
          primaryChannels
        },
        isRevalidatingPrimaryChannels = false,
      )
    }
  }
}
