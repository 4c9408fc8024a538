/*
 * Abstracts warming image URLs ahead of display, with a default that also reports first-screen
 * progress.
 */
package com.yy.myuko.shared.domain.home

interface CategoryImagePrewarmer {
    suspend fun prewarm(urls: List<String>)

    // 默认实现：预热全部图片后，逐张记为已加载（非网络）。
    suspend fun prewarmFirstScreen(
        images: List<FirstScreenImage>,
        progress: FirstScreenPrewarmProgress,
    ) {
        progress.begin(images.size)
        prewarm(images.map { it.url })
        // Counts are recorded only after prewarm returns; if it throws, pending stays raised by
        // the full count.
        repeat(images.size) { progress.recordLoaded(fromNetwork = false) }
    }
}
