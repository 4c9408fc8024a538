package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.shared.domain.category.model.SortOption

/**
 * 排序配置状态，覆盖「初始加载中」、「加载成功」、「加载失败」三种场景。
 */
sealed interface SortConfig {
  /** 排序配置尚未加载完成。 */
  data object Loading : SortConfig

  /** 排序配置加载失败。 */
  data object ErrorFallback : SortConfig

  /** 排序配置加载成功，携带可用的排序选项。 */
  data class Resolved(val options: List<SortOption>) : SortConfig
}
