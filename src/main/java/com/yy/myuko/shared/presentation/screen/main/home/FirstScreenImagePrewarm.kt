/*
 * Picks the images the home screen shows first, preloads them in a coroutine and logs the result.
 * collectFirstScreenPrewarmImages builds slot-tagged URLs from category content.
 * launchFirstScreenPrewarm passes them to a CategoryImagePrewarmer that fills a shared progress
 * object, and on exit hands its snapshot and an exited flag to onDone, and
 * onFirstScreenPrewarmOutcome writes such a result as one log line.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.domain.home.CategoryImagePrewarmer
import com.yy.myuko.shared.domain.home.FirstScreenImage
import com.yy.myuko.shared.domain.home.FirstScreenImageSlot
import com.yy.myuko.shared.domain.home.FirstScreenPrewarmOutcome
import com.yy.myuko.shared.domain.home.FirstScreenPrewarmProgress
import com.yy.myuko.shared.domain.home.model.VideoModuleCover
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.firstScreenVisibleFilms
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.renderableVideoModules
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun collectFirstScreenPrewarmImages(
    content: CategoryContentUiModel,
    limit: Int = 6,
): List<FirstScreenImage> {
    // The banner image goes first and sits outside the limit, so with limit 6 the list holds at
    // most 7 entries.
    return buildList {
        content.banners
            .firstOrNull()
            ?.imageUrl
            ?.takeIf(String::isNotBlank)
            ?.let { add(FirstScreenImage(url = it, slot = FirstScreenImageSlot.Banner)) }

        // Blank and repeated URLs are dropped before take(limit), so they never use up a slot.
        addAll(
            content.videoModules
                .renderableVideoModules()
                .asSequence()
                .flatMap { module ->
                    // 只取每个模块首屏可见的海报
                    val slot = when (module.cover) {
                        // Only a Horizontal cover maps to the horizontal slot, and every other
                        // cover value falls back to VerticalCover.
                        VideoModuleCover.Horizontal -> FirstScreenImageSlot.HorizontalCover
                        else -> FirstScreenImageSlot.VerticalCover
                    }
                    module.firstScreenVisibleFilms()
                        .asSequence()
                        .map { film -> FirstScreenImage(url = film.coverUrl, slot = slot) }
                }
                .filter { it.url.isNotBlank() }
                .distinctBy(FirstScreenImage::url)
                .take(limit)
                .toList(),
        )
    }
}

/**
 * 在 [scope] 上预热首屏图片；结束时（完成、失败或取消）以进度快照回调 [onDone]，
 * exited 为 true 表示没有走完。
 */
internal fun launchFirstScreenPrewarm(
    scope: CoroutineScope,
    urls: List<FirstScreenImage>,
    prewarmer: CategoryImagePrewarmer,
    onDone: (outcome: FirstScreenPrewarmOutcome, exited: Boolean) -> Unit,
): Job {
    // Created outside the coroutine so the finally block can still read partial counts after a
    // failure or cancellation.
    val progress = FirstScreenPrewarmProgress()
    return scope.launch {
        var exited = true
        try {
            prewarmer.prewarmFirstScreen(urls, progress)
            // Reached only when prewarming returns normally, and an exception or cancellation
            // skips it, so onDone sees exited = true.
            exited = false
        } finally {
            onDone(progress.snapshot(), exited)
        }
    }
}

/** 首屏图片预热结束：记一条首屏打点日志。 */
internal fun onFirstScreenPrewarmOutcome(
    viewModel: HomeViewModel,
    category: String,
    outcome: FirstScreenPrewarmOutcome,
    exited: Boolean,
) {
    viewModel.logger.i {
        "首屏打点｜首屏图片预热结束 category=$category loaded=${outcome.loaded} failed=${outcome.failed} " +
            "network=${outcome.fromNetwork} pending=${outcome.pending} exited=$exited +${viewModel.firstScreenElapsedMs()}ms"
    }
}
