/*
 * Exposes two nullable composition locals, the bubble skin catalog data and its repository, so
 * composables lower in the tree can read them without passing parameters.
 */
package com.yy.myuko.shared.presentation.bubbleskin

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.yy.myuko.shared.domain.bubbleskin.BubbleSkinCatalogRepository
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinCatalog

/**
 * 气泡皮肤目录 + 仓库。
 *
 * 读 [LocalBubbleSkinCatalog.current] 拿皮肤目录数据；
 * 读 [LocalBubbleSkinCatalogRepository.current] 拿皮肤仓库。
 *
 * 默认 null：未提供时为 null。
 */
val LocalBubbleSkinCatalog = compositionLocalOf<BubbleSkinCatalog?> { null }

/**
 * Because it is made with compositionLocalOf, readers of current recompose when a provider
 * supplies a different repository instance.
 */
val LocalBubbleSkinCatalogRepository = compositionLocalOf<BubbleSkinCatalogRepository?> { null }
