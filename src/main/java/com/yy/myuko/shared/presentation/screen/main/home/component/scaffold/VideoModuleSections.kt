/*
 * Lays out home video modules as sections and emits them as lazy list items. A module becomes
 * Empty without films, a Strip when it scrolls and is not the Guess source, and a Grid otherwise.
 * VideoModuleSectionsCache keeps one layout per category for the process, so the prewarm path and
 * the live list share it. filmExposureGroups rebuilds the same item keys the list emits, so
 * exposure tracking can map visible items to films.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.shared.presentation.widget.film.FilmExposureGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.home.model.VideoModuleCover
import com.yy.myuko.shared.domain.home.model.VideoModuleLayout
import com.yy.myuko.shared.domain.home.model.VideoModuleSource
import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** 竖封面卡的高宽比（110 × 154）。 */
private const val VerticalCoverRatio = 1.4f

/** 横封面卡的高宽比（16:9）。 */
private const val HorizontalCoverRatio = 9f / 16f

/** 横滑模块一屏露出的卡数（露出半张提示可滑动）。 */
private const val StripVisibleCards = 3.5f

/** 模块未给出行数时的默认列数。 */
private const val DefaultGridColumns = 3

/** [columns] 列平分 [screenWidth] 扣掉两侧 [horizontalPadding] 与列间 [itemSpacing] 后的卡宽。 */
internal fun calculateVideoModuleItemWidth(
    screenWidth: Dp,
    horizontalPadding: Dp,
    itemSpacing: Dp,
    columns: Int,
): Dp {
    // Fewer than one column is raised to one. For example, 360dp width, 16dp padding, 8dp spacing
    // and 3 columns give (360 − 32 − 16) / 3 = 104dp; a negative result becomes 0dp.
    val cols = columns.coerceAtLeast(1)
    return ((screenWidth - horizontalPadding * 2 - itemSpacing * (cols - 1)) / cols).coerceAtLeast(0.dp)
}

/** 按封面方向由卡宽得出卡片尺寸。 */
internal fun videoModuleItemSize(width: Dp, cover: VideoModuleCover): DpSize = when (cover) {
    // For example, a 104dp width gives a 145.6dp-tall vertical cover and a 58.5dp-tall horizontal
    // one.
    VideoModuleCover.Vertical -> DpSize(width, width * VerticalCoverRatio)
    VideoModuleCover.Horizontal -> DpSize(width, width * HorizontalCoverRatio)
}

/** 首屏可见的片按 [columns] 分行，末行不足的位置补 null。 */
internal fun VideoModuleUiModel.toVideoModuleRows(columns: Int): List<List<FilmUiModel?>> {
    val cols = columns.coerceAtLeast(1)
    // Guess modules place every film into rows; other modules keep only the first displayCount
    // films.
    val films = if (source == VideoModuleSource.Guess) films else firstScreenVisibleFilms()
    // For example, 7 films in 3 columns give rows of 3, 3 and 1 plus two nulls, so every row has
    // exactly cols cells and the columns line up.
    return films.chunked(cols) { row -> row + List(cols - row.size) { null } }
}

/** 宫格模块的列数：展示数按行数平分；未配行数时取默认列数。 */
private fun VideoModuleUiModel.gridColumns(): Int =
    if (displayRows > 0 && displayCount > 0) {
        (displayCount + displayRows - 1) / displayRows
    } else {
        // Used when displayRows or displayCount is not positive. Otherwise the count is rounded
        // up, so 7 films over 2 rows gives (7 + 1) / 2 = 4 columns.
        DefaultGridColumns
    }

/** 把一个模块排成可渲染的 section。 */
internal fun VideoModuleUiModel.toVideoModuleSection(
    availableWidth: Dp,
    horizontalPadding: Dp,
    itemSpacing: Dp,
): VideoModuleSection {
    // Empty sections emit no list items and no exposure groups.
    if (films.isEmpty()) return VideoModuleSection.Empty(this)
    return when {
        layout == VideoModuleLayout.Scroll && source != VideoModuleSource.Guess -> {
            // Subtracts one padding and three gaps, then divides by 3.5 so that half a card shows.
            // For example, (360 − 16 − 24) / 3.5 ≈ 91.4dp.
            val width = ((availableWidth - horizontalPadding - itemSpacing * 3) / StripVisibleCards)
                .coerceAtLeast(0.dp)
            VideoModuleSection.Strip(this, firstScreenVisibleFilms(), videoModuleItemSize(width, cover))
        }
        else -> {
            val isGuess = source == VideoModuleSource.Guess
            val columns = if (isGuess) {
                // Guess columns depend on the available width, with the padding of both sides
                // passed in.
                calculateGuessYouLikeChunksSize(availableWidth, horizontalPadding * 2, itemSpacing = itemSpacing)
            } else {
                gridColumns()
            }
            VideoModuleSection.Grid(
                module = this,
                columns = columns,
                rows = toVideoModuleRows(columns),
                itemSize = videoModuleItemSize(
                    calculateVideoModuleItemWidth(availableWidth, horizontalPadding, itemSpacing, columns),
                    cover,
                ),
                isGuess = isGuess,
            )
        }
    }
}

/**
 * 进程级的 section 缓存：同一分类、同一模块列表与同一宽度只排一次版。
 * 闸门预热（chrome frame hold）与正式列表共用同一结果。
 */
internal class VideoModuleSectionsCache {
    /**
     * Compared by equals, so a module list equal element by element to the cached one is a hit
     * even when it is a new list instance.
     */
    private data class Key(
        val categoryId: String,
        val modules: List<VideoModuleUiModel>,
        val width: Dp,
        val horizontalPadding: Dp,
        val itemSpacing: Dp,
    )

    private val lock = Any()
    /**
     * Only one renderable result is kept, for the last category and list asked for; a call for
     * another category replaces it.
     */
    private var renderableKey: Pair<String, List<VideoModuleUiModel>>? = null
    private var renderableValue: List<VideoModuleUiModel> = emptyList()
    /**
     * One entry per category id. A new width, padding or module list for that category replaces
     * the entry, and no code here removes entries.
     */
    private val sections = LinkedHashMap<String, Pair<Key, List<VideoModuleSection>>>()

    fun renderable(categoryId: String, modules: List<VideoModuleUiModel>): List<VideoModuleUiModel> =
        synchronized(lock) {
            val key = categoryId to modules
            if (renderableKey != key) {
                renderableKey = key
                renderableValue = modules.renderableVideoModules()
            }
            renderableValue
        }

    fun sections(
        categoryId: String,
        modules: List<VideoModuleUiModel>,
        availableWidth: Dp,
        horizontalPadding: Dp,
        itemSpacing: Dp,
    ): List<VideoModuleSection> {
        val key = Key(categoryId, modules, availableWidth, horizontalPadding, itemSpacing)
        // The lookup and the store are separate locked blocks, and the build runs outside the
        // lock. Two callers that miss together can both build, and the later store stays.
        synchronized(lock) { sections[categoryId]?.takeIf { it.first == key }?.let { return it.second } }
        val built = renderable(categoryId, modules).map {
            it.toVideoModuleSection(availableWidth, horizontalPadding, itemSpacing)
        }
        synchronized(lock) { sections[categoryId] = key to built }
        return built
    }

    companion object {
        /**
         * Created on first access and shared by every caller in the process.
         */
        val process: VideoModuleSectionsCache by lazy { VideoModuleSectionsCache() }
    }
}

/**
 * 把 [sections] 铺进首页列表：每个模块一个标题行，再按版式铺宫格行或一条横滑行。
 */
internal fun LazyListScope.videoModuleSectionsLazyItems(
    sections: List<VideoModuleSection>,
    horizontalPadding: Dp,
    itemSpacing: Dp,
    rowSpacing: Dp,
    titleSpacing: Dp,
    sectionSpacing: Dp,
    endInset: Dp,
    onFilmClick: (FilmUiModel) -> Unit,
) {
    sections.forEachIndexed { sectionIndex, section ->
        if (section is VideoModuleSection.Empty) return@forEachIndexed
        val module = section.module
        if (sectionIndex > 0) {
            // Keys carry the module id, so module ids must be unique within one list; the shared
            // content type lets the lazy list reuse spacer slots across modules.
            item("video-module-gap-${module.id}", "video-module-spacer") {
                Spacer(Modifier.height(sectionSpacing))
            }
        }
        // The end padding adds endInset, matching the rows and the strip.
        item("video-module-title-${module.id}", "video-module-title") {
            Text(
                text = module.name,
                style = MyukoTheme.typography.titleMedium,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = horizontalPadding, end = horizontalPadding + endInset, bottom = titleSpacing),
            )
        }
        // Waterfall rows are chunked here without null padding, so a short last row simply holds
        // fewer cards.
        when (section) {
            is VideoModuleSection.Grid -> gridRows(section.module, section.rows, section.itemSize, horizontalPadding, itemSpacing, rowSpacing, endInset, onFilmClick)
            is VideoModuleSection.Waterfall -> gridRows(
                section.module,
                section.films.chunked(section.columns.coerceAtLeast(1)),
                section.itemSize,
                horizontalPadding,
                itemSpacing,
                rowSpacing,
                endInset,
                onFilmClick,
            )
            is VideoModuleSection.Strip -> item("video-module-strip-${module.id}", "video-module-strip") {
                // A whole strip is a single item in the outer list; its inner keys pair film id
                // with index, so a film repeated in one strip still gets unique keys.
                LazyRow(
                    contentPadding = PaddingValues(start = horizontalPadding, end = horizontalPadding + endInset),
                    horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                ) {
                    itemsIndexed(section.films, key = { index, film -> "${film.id}-$index" }) { index, film ->
                        HomeFilmCard(module, section.itemSize, film, index, onFilmClick)
                    }
                }
            }
            is VideoModuleSection.Empty -> Unit
        }
    }
}

/**
 * Emits one lazy item per row, keyed by module id and row index; filmExposureGroups builds the
 * same keys.
 */
private fun LazyListScope.gridRows(
    module: VideoModuleUiModel,
    rows: List<List<FilmUiModel?>>,
    itemSize: DpSize,
    horizontalPadding: Dp,
    itemSpacing: Dp,
    rowSpacing: Dp,
    endInset: Dp,
    onFilmClick: (FilmUiModel) -> Unit,
) {
    rows.forEachIndexed { rowIndex, row ->
        item("video-module-row-${module.id}-$rowIndex", "video-module-row") {
            // Rows after the first take rowSpacing as top padding inside their own item rather
            // than as separate spacer items.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = horizontalPadding,
                        end = horizontalPadding + endInset,
                        top = if (rowIndex > 0) rowSpacing else 0.dp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(itemSpacing),
            ) {
                row.forEachIndexed { column, film ->
                    if (film == null) {
                        // A null cell becomes an empty spacer of card width, so the filled cards
                        // keep their column positions.
                        Spacer(Modifier.width(itemSize.width))
                    } else {
                        // In a padded Grid row, the index is the film's position; for example, row
                        // 2, column 1 with 3 columns gives 7.
                        HomeFilmCard(module, itemSize, film, rowIndex * row.size + column, onFilmClick)
                    }
                }
            }
        }
    }
}

/** 为 true 时卡片只画占位（导航返回期间延后真实卡片）。 */
internal val LocalHomeFilmCardPlaceholder = staticCompositionLocalOf { false }

/** 各 section 的列表 item key 与其中的影片，供曝光统计按可见 item 取片。 */
internal fun filmExposureGroups(sections: List<VideoModuleSection>): List<FilmExposureGroup> =
    sections.flatMap { section ->
        val id = section.module.id
        // These keys must stay in step with videoModuleSectionsLazyItems and gridRows; Grid groups
        // leave out the null padding cells.
        when (section) {
            is VideoModuleSection.Grid -> section.rows.mapIndexed { row, films ->
                FilmExposureGroup("video-module-row-$id-$row", films.mapNotNull { it?.id })
            }
            is VideoModuleSection.Waterfall -> section.films.chunked(section.columns.coerceAtLeast(1))
                .mapIndexed { row, films -> FilmExposureGroup("video-module-row-$id-$row", films.map { it.id }) }
            is VideoModuleSection.Strip -> listOf(FilmExposureGroup("video-module-strip-$id", section.films.map { it.id }))
            is VideoModuleSection.Empty -> emptyList()
        }
    }

/** 一张模块卡；[LocalHomeFilmCardPlaceholder] 为 true 时只画同尺寸的占位块。 */
@Composable
private fun HomeFilmCard(
    module: VideoModuleUiModel,
    itemSize: DpSize,
    film: FilmUiModel,
    index: Int,
    onFilmClick: (FilmUiModel) -> Unit,
) {
    // The local is static, so changing its provided value recomposes all content under the
    // provider rather than only the readers.
    if (LocalHomeFilmCardPlaceholder.current) {
        Spacer(
            Modifier
                .size(itemSize)
                .background(MyukoTheme.colorScheme.bgColorSecondaryPage, MyukoTheme.shapes.medium),
        )
    } else {
        VideoModuleFilmCard(module.displayFields, itemSize, film, index, onFilmClick)
    }
}
