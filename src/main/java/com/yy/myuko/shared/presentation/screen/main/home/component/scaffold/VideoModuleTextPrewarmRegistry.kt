/*
 * Records prewarmed text items in an immutable set behind an atomic reference, so lookups and
 * batch updates need no locks.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import kotlinx.atomicfu.atomic

/**
 * 文本预热集合：记录已预热过的文本项，超过 [maxEntries] 时重置。
 *
 * 用 [kotlinx.atomicfu] 做无锁的原子更新。
 */
class VideoModuleTextPrewarmRegistry(
  private val maxEntries: Int = 2000,
) {
  private val warmed = atomic(emptySet<VideoModuleTextPrewarmItem>())

  fun isWarmed(item: VideoModuleTextPrewarmItem): Boolean = item in warmed.value

  fun markWarmed(items: Collection<VideoModuleTextPrewarmItem>) {
    if (items.isEmpty()) return
    while (true) {
      val current = warmed.value
      // 防泄漏：合并后超过上限时直接重置为本次的项。
      var next = current + items
      // With the default 2000, 1990 stored plus 20 new gives 2010, leaving only those 20.
      if (next.size > maxEntries) {
        next = items.toSet()
      }
      // On a lost race, retry from the newer set so no additions are dropped.
      if (warmed.compareAndSet(current, next)) break
    }
  }

  companion object {
    /** 进程级共享实例，首次访问时创建。 */
    val process: VideoModuleTextPrewarmRegistry by lazy { VideoModuleTextPrewarmRegistry() }
  }
}
