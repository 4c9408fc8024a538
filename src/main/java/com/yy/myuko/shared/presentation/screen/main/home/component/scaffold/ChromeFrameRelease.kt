/*
 * Prewarms the category content on Dispatchers.Default, waits for the next frame, then sets the
 * caller's flag to true, so full list decorations appear only after the prewarm has finished.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在后台线程预热品类内容后，等待下一帧再释放完整列表装饰。
 */
internal suspend fun releaseListChromeFrame(
    categoryContent: CategoryContentUiModel,
    prewarmWidth: Float,
    contentHorizontalPadding: Float,
    horizontalFilmSpacing: Float,
    listChromeFrameReleased: MutableState<Boolean>,
) {
    withContext(Dispatchers.Default) {
        prewarmCategoryContent(
            categoryContent = categoryContent,
            prewarmWidth = prewarmWidth,
            contentHorizontalPadding = contentHorizontalPadding,
            horizontalFilmSpacing = horizontalFilmSpacing,
        )
    }
    // The flag flips only once a frame has passed after the prewarm, not in the same frame in
    // which the prewarm completed.
    withFrameNanos { }
    listChromeFrameReleased.value = true
}
