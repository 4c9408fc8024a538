/*
 * Composables for a series (multi-season) video: a row of season capsules the user can scroll and
 * tap to switch seasons, a cover corner badge, a season-count tag, and a remembered launcher for
 * series entry. SeasonCapsuleRow decides which seasons are visible, renders one SeasonCapsule per
 * season and reports taps through onSelectSeason, leaving selection to the caller. The badge and
 * the tag only style text produced by getCornerText and getSeasonCountText.
 * rememberSeriesEntryLauncher pairs a composition-bound coroutine scope with a use case that is
 * optionally resolved from Koin.
 */
package com.yy.myuko.shared.presentation.widget.series

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playhistory.usecase.ResolveSeriesEntrySeasonUseCase
import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.domain.video.model.VideoSeries

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * 系列（剧集）UI 组件：
 *  - [SeasonCapsuleRow]：「季切换」胶囊横滚条。
 *  - [SeriesCornerBadge]：系列卡角标（文案：getCornerText）。
 *  - [SeriesCountTag]：系列季数 tag（文案：getSeasonCountText）。
 *
 * 设计：
 *  - 当前季胶囊 = brandColor 描边 + brandColorContainer 填充；非选中 = bgColorSecondaryPage 填充。
 *  - 胶囊条可水平横滚。
 *  - 角标圆角 = mediumSmall；tag 圆角 = small。
 */
@Composable
fun SeasonCapsuleRow(
    series: VideoSeries,
    selectedVideoId: String?,
    onSelectSeason: (VideoSeason) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 季数超过 4 时默认只显示最后 3 季，其余折叠在 "全部 ›" 之后展开。
    val expanded = rememberSaveable(series.seriesId) { mutableStateOf(false) }
    // Folding depends on seasonCount, not seasons.size. With a seasonCount of 6 that is not yet
    // expanded, collapsed is true and only the last three entries of seasons are shown, followed
    // by "全部 ›". With a seasonCount of 4 nothing is folded. The expanded flag is keyed by
    // seriesId, so switching to another series starts folded again. Nothing in this row sets the
    // flag back to false.
    val needFold = series.seasonCount > 4
    val collapsed = needFold && !expanded.value
    // takeLast(3) returns the whole list when seasons has fewer than three entries.
    val visible = if (collapsed) series.seasons.takeLast(3) else series.seasons
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .testTag("series_season_capsules"),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        visible.forEach { season ->
            val isSelected = season.videoId == selectedVideoId
            SeasonCapsule(
                season = season,
                selected = isSelected,
                onClick = { onSelectSeason(season) },
            )
        }
        // The entry exists only while collapsed. Tapping it sets expanded, and the next
        // recomposition shows every season and drops this entry.
        if (collapsed) {
            // "全部 ›" 入口，点击展开全部季。
            Text(
                text = "全部 ›",
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = { expanded.value = true },
                ),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                maxLines = 1,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SeasonCapsule(
    season: VideoSeason,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MyukoTheme.colorScheme
    val shape = MyukoTheme.shapes.full
    // A selected capsule gets a container fill, brand-colored text and a border. An unselected
    // capsule gets a neutral fill with primary text.
    val bgColor = when {
        selected -> colorScheme.brandColorContainer
        else -> colorScheme.bgColorSecondaryPage
    }
    val txtColor = when {
        selected -> colorScheme.brandColor
        else -> colorScheme.textAndIconColorPrimary
    }
    // The border is chained after clip and background on the same full shape, so the 1.2dp outline
    // follows the capsule edge over the fill. The click and the horizontal padding come last, so
    // the whole 28dp capsule is tappable.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(shape)
            .background(bgColor)
            .then(if (selected) Modifier.border(1.2.dp, colorScheme.brandColor, shape) else Modifier)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onClick,
            )
            .padding(horizontal = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = season.label,
            color = txtColor,
            maxLines = 1,
            style = MyukoTheme.typography.bodySmall,
        )
        // The "新" marker is appended whenever season.isUpdating is true, whether or not the
        // capsule is selected.
        if (season.isUpdating) {
            Text(
                text = "新",
                modifier = Modifier
                    .padding(start = 2.dp)
                    .clip(MyukoTheme.shapes.small)
                    .background(colorScheme.warningColor)
                    .padding(horizontal = 3.dp),
                color = colorScheme.textAndIconColorAnti,
                fontSize = 9.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * 系列卡封面角标。
 * 颜色 = 白字 + 黑底半透 (0.55)。
 */
@Composable
fun SeriesCornerBadge(
    series: VideoSeries,
    modifier: Modifier = Modifier,
) {
    // The text is limited to one line and ellipsized, so a long corner text cannot grow the badge
    // past the width it is given.
    val text = series.cornerText
    Text(
        text = text,
        modifier = modifier
            .padding(MyukoTheme.paddings.small)
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = MyukoTheme.paddings.small, vertical = 1.dp),
        color = Color.White,
        fontSize = 10.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * 系列资源季数 tag。
 * 文案：[seasonCountText]。
 */
@Composable
fun SeriesCountTag(
    series: VideoSeries,
    modifier: Modifier = Modifier,
) {
    // Unlike the badge, the tag sets no overflow, so over-long text is clipped to one line rather
    // than ellipsized.
    val text = series.seasonCountText
    Text(
        text = text,
        modifier = modifier
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.brandColorContainer)
            .padding(horizontal = MyukoTheme.paddings.small, vertical = 1.dp),
        color = MyukoTheme.colorScheme.brandColor,
        maxLines = 1,
        style = MyukoTheme.typography.labelSmall,
    )
}

/**
 * 记住一个 [SeriesEntryLauncher]。
 *
 * [ResolveSeriesEntrySeasonUseCase] 从 Koin 根作用域解析；Koin 未启动或未注册时为 null。
 */
@Composable
fun rememberSeriesEntryLauncher(): SeriesEntryLauncher {
    // The scope is cancelled when this call leaves the composition, which also ends any work the
    // launcher started in it.
    val scope = rememberCoroutineScope()
    // The lookup runs once per composition entry. getKoinOrNull and getOrNull keep it from
    // throwing, so useCase is null when Koin is not started or the use case is not registered.
    val useCase: ResolveSeriesEntrySeasonUseCase? = remember {
        KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope
            ?.getOrNull<ResolveSeriesEntrySeasonUseCase>()
    }
    // A new launcher is built only when the scope or the resolved use case instance changes.
    // Otherwise recompositions reuse the same one.
    return remember(scope, useCase) { SeriesEntryLauncher(scope, useCase) }
}

/**
 * Opens a series at one of its seasons: the season the search keyword names when it has one,
 * otherwise the season [useCase] picks (the one played last, else the latest), or the latest
 * season when there is no use case. The choice runs in [scope], so it ends with the composition.
 */
class SeriesEntryLauncher(
    private val scope: CoroutineScope,
    private val useCase: ResolveSeriesEntrySeasonUseCase?,
) {
    fun launch(series: VideoSeries, keywordSeasonNo: Int? = null, onSeason: (VideoSeason) -> Unit) {
        if (series.seasons.isEmpty()) return
        val named = keywordSeasonNo?.let { no -> series.seasons.firstOrNull { it.seasonNo == no } }
        if (named != null) {
            onSeason(named)
            return
        }
        scope.launch {
            onSeason(useCase?.invoke(series) ?: series.latestSeason)
        }
    }
}
