/*
 * Warms text layout ahead of the home list. VideoModuleTextPrewarmEffect measures each card's
 * visible title and episode text and skips texts the process registry already records.
 * prewarmCategoryContent fills the process section cache, so the list's first lookup with the same
 * category, modules and sizes is a hit.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** 一条待预热的卡片文本：文字与它的排版样式。 */
data class VideoModuleTextPrewarmItem(
    val text: String,
    val style: TextStyle,
)

/** section 里卡片会显示的片。 */
private fun VideoModuleSection.films(): List<FilmUiModel> = when (this) {
    is VideoModuleSection.Grid -> rows.flatten().filterNotNull()
    is VideoModuleSection.Strip -> films
    is VideoModuleSection.Waterfall -> films
    is VideoModuleSection.Empty -> emptyList()
}

/**
 * 列表合成前先把各卡的标题与更新状态排一遍版，让字形与段落缓存在首帧之前就绪；
 * 已预热过的文本记在 [VideoModuleTextPrewarmRegistry.process] 里，不再重复。
 */
@Composable
internal fun VideoModuleTextPrewarmEffect(sections: List<VideoModuleSection>) {
    // Remembered, so every run of the effect uses the same measurer.
    val measurer = rememberTextMeasurer()
    val titleStyle = MyukoTheme.typography.bodyMedium
    val episodeStyle = MyukoTheme.typography.labelLarge
    // Keyed on the sections and both styles, so a change of typography reruns the pass with the
    // new styles.
    LaunchedEffect(sections, titleStyle, episodeStyle) {
        val registry = VideoModuleTextPrewarmRegistry.process
        val items = sections.asSequence()
            .flatMap { section ->
                val fields = section.module.displayFields
                // Uses the same title and episode flags as VideoModuleFilmCard, so only text the
                // cards will show is measured.
                section.films().asSequence().flatMap { film ->
                    sequenceOf(
                        film.title.takeIf { fields.title }?.let { VideoModuleTextPrewarmItem(it, titleStyle) },
                        film.episodeStatusText.takeIf { fields.episode }
                            ?.let { VideoModuleTextPrewarmItem(it, episodeStyle) },
                    ).filterNotNull()
                }
            }
            .filter { it.text.isNotBlank() && !registry.isWarmed(it) }
            .toSet()
        // The data-class items were collected into a set, so a text shared by several films with
        // the same style is measured once.
        items.forEach { measurer.measure(it.text, it.style) }
        // Marked only after every measure has finished; if the effect is cancelled midway, nothing
        // from this batch is recorded and a later run measures it again.
        registry.markWarmed(items)
    }
}

/** 在进入列表之前按 [prewarmWidth] 排好该品类的 section，供列表首帧直接取用。 */
internal fun prewarmCategoryContent(
    categoryContent: CategoryContentUiModel,
    prewarmWidth: Float,
    contentHorizontalPadding: Float,
    horizontalFilmSpacing: Float,
) {
    // The result is discarded; only the cache entry matters. Values go in as dp, so the list must
    // pass equal dp values to hit this entry.
    VideoModuleSectionsCache.process.sections(
        categoryContent.categoryId,
        categoryContent.videoModules,
        prewarmWidth.dp,
        contentHorizontalPadding.dp,
        horizontalFilmSpacing.dp,
    )
}
