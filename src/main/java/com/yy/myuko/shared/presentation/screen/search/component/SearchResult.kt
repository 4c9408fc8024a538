/*
 * Renders the search results section of a lazy list. It draws a header with a feedback link, then
 * result cards in rows whose column count comes from the available width, with a membership
 * promotion banner after the first row, and finally load-more, empty or error footers.
 * searchResultContent is the entry point: it splits the results around the index from
 * searchVipBannerInsertIndex and passes each chunk to ResultCardRow, which wraps ResultCard. Each
 * ResultCard measures its button texts and asks searchResultActionWidths how to split its action
 * row, while the banner uses vipTitleFits to choose between a full forward label and a bare arrow.
 * A card's play request either navigates directly, when a container transform token and a
 * navigator exist, or goes back through the onPlay callbacks, and each card reports impression,
 * click and quit events to an optional behavior tracker.
 */
package com.yy.myuko.shared.presentation.screen.search.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.coverImageSlotKey
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.rememberContainerTransformToken
import com.yy.myuko.shared.data.behavior.BehaviorEvents
import com.yy.myuko.shared.data.behavior.BehaviorParam
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.presentation.membership.component.MemberBannerSurface
import com.yy.myuko.shared.presentation.membership.component.MemberForwardLabel
import com.yy.myuko.shared.presentation.membership.component.MemberPromoBanner
import com.yy.myuko.shared.presentation.membership.component.memberForwardLabelArrowSize
import com.yy.myuko.shared.presentation.membership.component.memberForwardLabelGap
import com.yy.myuko.shared.presentation.membership.component.memberForwardLabelTextStyle
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.membership.component.titleColor
import com.yy.myuko.shared.presentation.membership.theme.MemberColors
import com.yy.myuko.shared.presentation.membership.theme.MemberTintedIcon
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColorsOrNull
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.EpisodePlayEntry
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.logRoutePreview
import com.yy.myuko.shared.presentation.navigation.seasonEpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.toEpisodeCardPreview
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightCircle
import com.yy.myuko.shared.presentation.res.icon.crown3
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2
import com.yy.myuko.shared.presentation.res.icon.PlayDownload
import com.yy.myuko.shared.presentation.res.icon.PlayFeedback
import com.yy.myuko.shared.presentation.res.icon.PlayStart
import com.yy.myuko.shared.presentation.screen.episode.season.parseSeasonNoFromKeyword
import com.yy.myuko.shared.presentation.screen.episode.widget.formatRoutePreviewScore
import com.yy.myuko.shared.presentation.screen.search.SearchResultUiItem
import com.yy.myuko.shared.presentation.screen.search.SearchResultUiModel
import com.yy.myuko.shared.presentation.widget.EmptyHint
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState
import com.yy.myuko.shared.presentation.widget.SingleLineRow
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.button.AppButton
import com.yy.myuko.shared.presentation.widget.button.AppButtonStyles
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag
import com.yy.myuko.shared.presentation.widget.film.FilmItem
import com.yy.myuko.shared.presentation.widget.film.FilmStack
import com.yy.myuko.shared.presentation.widget.film.VideoBadge
import com.yy.myuko.shared.presentation.widget.series.SeasonCapsuleRow
import com.yy.myuko.shared.presentation.widget.series.SeriesCountTag
import com.yy.myuko.shared.presentation.widget.series.playButtonTextOrNull
import com.yy.myuko.shared.presentation.widget.series.rememberSeriesEntryLauncher

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.koin.mp.KoinPlatform

/**
 * Minimum width of one result card. calculateResultColumns divides the available width by this, so
 * a second column appears only once there are at least 640 dp.
 */
private val RESULT_CARD_MIN_WIDTH = 320.dp
/**
 * Fixed cover box for each card's FilmItem, a 3:4 portrait shape.
 */
private val RESULT_COVER_SIZE = DpSize(width = 84.dp, height = 112.dp)
/**
 * In an even split, each action button must get at least this much width before ResultCard lets
 * searchResultActionWidths try the layouts with icons.
 */
private val SEARCH_RESULT_BUTTON_ICON_MIN_WIDTH = 112.dp

/**
 * Draws the fixed heading row above the results. The label takes all remaining width through
 * weight, so the feedback group stays at the end, and tapping anywhere on its icon or text calls
 * onFeedback.
 */
@Composable
internal fun ResultHeader(onFeedback: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "全部",
            modifier = Modifier.weight(1f),
            style = MyukoTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium
        )
        // A null interactionSource lets clickable create its own, and the feedback shown is
        // whatever indication LocalFocusRingOnlyIndication provides.
        Row(
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onFeedback
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = AppIcons.PlayFeedback,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage
            )
            Text(
                text = "求片反馈",
                modifier = Modifier.padding(start = MyukoTheme.paddings.extraSmall),
                style = MyukoTheme.typography.bodyMedium,
                color = MyukoTheme.colorScheme.textAndIconColorAverage
            )
        }
    }
}

/**
 * 搜索结果中的会员推广 Banner：已开通会员时推荐下一付费档次升级，否则推荐首个付费档次；
 * 会员档次目录未加载或没有可推荐档次时不展示。
 */
@Composable
internal fun VipPromotionBanner(onClick: () -> Unit) {
    // The repository is resolved from the global Koin instance once per composition slot; get
    // throws if MembershipRepository has no registration.
    val repository = remember { KoinPlatform.getKoin().get<MembershipRepository>() }
    // catalog may be null, for example while the level catalog is not yet loaded. Both branches
    // below then yield null, and the early return draws nothing.
    val catalog by repository.catalog.collectAsStateWithLifecycle()
    val membership = rememberCurrentMembership()
    val active = membership as? CurrentMembership.Active
    // Chooses the level to promote: an active member sees the next paid level above their current
    // rank, and anyone else sees the first paid level. A null target ends the banner with no
    // output.
    val target = if (active != null) {
        catalog?.nextPaidLevel(active.level.rank)
    } else {
        catalog?.paidLevels()?.firstOrNull()
    } ?: return
    // The title text depends only on whether the membership is active. A target without a member
    // color set also returns early, so the banner appears only when both a level and its colors
    // exist.
    VipPromotionBannerContent(
        title = if (active != null) "免费升级会员权益" else "免费兑换会员权益",
        colors = rememberMemberColorsOrNull(target) ?: return,
        onClick = onClick
    )
}

/**
 * Lays out the banner body: a crown icon, then a box whose measured width decides whether the
 * title is followed by the full forward label or by a bare arrow icon. The title, label and arrow
 * all take the color derived from the tonal background.
 */
@Composable
internal fun VipPromotionBannerContent(
    title: String,
    colors: MemberColors,
    onClick: () -> Unit
) {
    // The tonal surface is built once from colors and reused for the banner background and every
    // titleColor lookup, so they stay consistent.
    val background = MemberBannerSurface.Tonal(colors)
    MemberPromoBanner(
        background = background,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.small),
        shape = MyukoTheme.shapes.smallMedium,
        onClick = onClick
    ) {
        MemberTintedIcon(
            imageVector = AppIcons.crown3,
            stops = colors.textIcon,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(MyukoTheme.paddings.medium))
        val titleStyle = MyukoTheme.typography.bodyMedium
            .copy(fontWeight = FontWeight.Medium)
        val forwardStyle = memberForwardLabelTextStyle()
        // Equals the Spacer width placed between the title and the label in the row below, so the
        // measurement reserves the same gap.
        val horizontalPadding = MyukoTheme.paddings.medium
        val forwardLabelGap = memberForwardLabelGap
        // A small cache holds the label and title layouts. They are measured again whenever the
        // remember keys below change.
        val measurer = rememberTextMeasurer(cacheSize = 4)
        val density = LocalDensity.current
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // 标题放得下完整的前往标签时显示标签；只有改用纯箭头才放得下时显示箭头。
            val canKeepTitleWrappedAfterLabel = remember(
                title,
                maxWidth,
                titleStyle,
                forwardStyle,
                forwardLabelGap,
                density,
                measurer
            ) {
                // With unbounded width nothing can overflow, so the full label is kept.
                if (!constraints.hasBoundedWidth) {
                    true
                } else {
                    // Width of the forward label's text in dp, measured on one line without
                    // wrapping.
                    val forwardLabelWidth = with(density) {
                        measurer.measure(
                            text = "立即前往",
                            style = forwardStyle,
                            maxLines = 1,
                            softWrap = false
                        ).size.width.toDp()
                    }
                    val reservedHorizontalPadding = horizontalPadding
                    val availableTitleWidth = maxWidth - reservedHorizontalPadding
                    // Keeps the label when the title fits in two lines beside the label text, gap
                    // and arrow, or when it would not fit even beside the arrow alone, since
                    // switching to the arrow would then gain nothing. Example: with 300 dp of
                    // title space, a 60 dp label text, a 4 dp gap and a 16 dp arrow, the title
                    // gets 220 dp beside the label or 284 dp beside the arrow; a title needing 250
                    // dp therefore gets the arrow.
                    vipTitleFits(
                        density = density,
                        measurer = measurer,
                        text = title,
                        style = titleStyle,
                        width = availableTitleWidth - forwardLabelWidth -
                            forwardLabelGap - memberForwardLabelArrowSize
                    ) || !vipTitleFits(
                        density = density,
                        measurer = measurer,
                        text = title,
                        style = titleStyle,
                        width = availableTitleWidth - memberForwardLabelArrowSize
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title whatever the label or arrow leaves. The two-line
                // limit with ellipsis matches the limit that vipTitleFits measures against.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = titleColor(background),
                    style = titleStyle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(MyukoTheme.paddings.medium))
                if (canKeepTitleWrappedAfterLabel) {
                    MemberForwardLabel(color = titleColor(background))
                } else {
                    Icon(
                        imageVector = AppIcons.ArrowRightCircle,
                        contentDescription = null,
                        modifier = Modifier
                            .size(memberForwardLabelArrowSize)
                            .testTag("vip_promotion_banner_arrow_only"),
                        tint = titleColor(background)
                    )
                }
            }
        }
    }
}

/**
 * Reports whether text fits in at most two ellipsized lines within width. The width is rounded to
 * pixels first, and zero or negative space, which the subtractions above produce on narrow
 * banners, counts as not fitting instead of reaching Constraints, which rejects a negative
 * maximum.
 */
private fun vipTitleFits(
    density: Density,
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    width: Dp
): Boolean {
    val maxWidthPx = with(density) { width.roundToPx() }
    if (maxWidthPx <= 0) return false
    // hasVisualOverflow is true when the two-line limit truncates the text, so its negation is the
    // result.
    return !measurer.measure(
        text = text,
        style = style,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        constraints = Constraints(maxWidth = maxWidthPx)
    ).hasVisualOverflow
}

/** 会员推广 Banner 的插入位置：第一行结果之后，且不超过结果总数。 */
internal fun searchVipBannerInsertIndex(itemCount: Int, columns: Int): Int {
    // Clamps columns to at least 1, then to the item count. Examples: 5 items in 2 columns give 2,
    // 1 item in 3 columns gives 1, and no items give 0.
    return columns.coerceAtLeast(1).coerceAtMost(itemCount.coerceAtLeast(0))
}

/**
 * Turns a width given in dp units as an Int into a column count by integer division by
 * RESULT_CARD_MIN_WIDTH, never below 1. Example: 700 and 959 give 2, 960 gives 3, and 300 gives 0,
 * which is raised to 1.
 */
internal fun calculateResultColumns(availableWidth: Int): Int {
    val actualWidth = availableWidth.dp
    return (actualWidth / RESULT_CARD_MIN_WIDTH)
        .toInt()
        .coerceAtLeast(1)
}

/** Widths of a result card's play and download buttons, whether they show icons, and whether the row is split evenly. */
data class SearchResultActionWidths(
    val play: Dp,
    val download: Dp,
    val showIcons: Boolean,
    val equalSplit: Boolean,
) {
    companion object {
        /** An even split; the widths are unused because both buttons take equal weight. */
        fun equal(showIcons: Boolean): SearchResultActionWidths =
            SearchResultActionWidths(Dp.Unspecified, Dp.Unspecified, showIcons, equalSplit = true)
    }
}

/**
 * Picks the action row layout in this order of preference: an even split with icons, an uneven
 * split with icons, the same two with text only, and last a split that favors the download
 * button's text. The widths passed in already include button padding, and the icon widths include
 * the gap after each icon.
 */
fun searchResultActionWidths(
    maxWidth: Dp,
    spacing: Dp,
    playTextWidth: Dp,
    downloadTextWidth: Dp,
    iconWidth: Dp,
    downloadIconWidth: Dp,
    canShowIcons: Boolean
): SearchResultActionWidths {
    // spacing is the gap between the two buttons; the rest of the row is split between them,
    // clamped at zero for rows narrower than the gap.
    val available = (maxWidth - spacing).coerceAtLeast(0.dp)
    val equalWidth = available / 2f

    // Icons are tried only when the caller allows them. If they do not fit either way, the
    // text-only layouts get a chance, and every later result has showIcons false.
    if (canShowIcons) {
        val iconEqual = searchResultActionWidthsSplit(
            equalWidth = equalWidth,
            available = available,
            playContentWidth = iconWidth + playTextWidth,
            downloadContentWidth = downloadIconWidth + downloadTextWidth,
            showIcons = true
        )
        if (iconEqual != null) return iconEqual
    }

    val textEqual = searchResultActionWidthsSplit(
        equalWidth = equalWidth,
        available = available,
        playContentWidth = playTextWidth,
        downloadContentWidth = downloadTextWidth,
        showIcons = false
    )
    if (textEqual != null) return textEqual

    // Fallback when the two texts together exceed the row: the download button keeps its full text
    // width unless that would push play below half, and play is capped at the whole row. Example:
    // 150 dp available, play text 120 and download text 60 give play max(75, 90) = 90 and download
    // 60, so the play text is ellipsized.
    val play = maxOf(equalWidth, available - downloadTextWidth).coerceAtMost(available)
    return SearchResultActionWidths(
        play = play,
        download = available - play,
        showIcons = false,
        equalSplit = false
    )
}

/**
 * Returns an even split when both contents fit in half the row. Otherwise exactly one button needs
 * more than half, because two over half would exceed the row; if the contents still fit in total,
 * the wider button gets exactly its content width and the other gets the rest. If they do not fit,
 * null tells the caller to try the next option.
 */
private fun searchResultActionWidthsSplit(
    equalWidth: Dp,
    available: Dp,
    playContentWidth: Dp,
    downloadContentWidth: Dp,
    showIcons: Boolean
): SearchResultActionWidths? {
    if (playContentWidth <= equalWidth && downloadContentWidth <= equalWidth) {
        return SearchResultActionWidths(
            play = equalWidth,
            download = equalWidth,
            showIcons = showIcons,
            equalSplit = true
        )
    }
    if (playContentWidth + downloadContentWidth > available) return null
    // Example: with 200 dp available and 100 dp halves, play 130 and download 60 give play 130 and
    // download 70, while play 60 and download 130 give play 70 and download 130.
    val play = if (playContentWidth <= equalWidth) available - downloadContentWidth else playContentWidth
    return SearchResultActionWidths(
        play = play,
        download = available - play,
        showIcons = showIcons,
        equalSplit = false
    )
}

/**
 * Draws one chunk of results. Both helper lambdas turn a card's play request into the (id,
 * preview, entry) form onPlay expects and log a route preview first. playItem uses the item's own
 * id and preview; playSeasonEpisode uses the chosen season's video id with a season preview built
 * from the item.
 */
@Composable
private fun ResultCardRow(
    rowItems: List<SearchResultUiItem>,
    columns: Int,
    currentKeyword: String = "",
    onPlay: (String, com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview, EpisodePlayEntry) -> Unit,
    onDownload: (SearchResultUiItem) -> Unit,
) {
    val playItem: (SearchResultUiItem, EpisodePlayEntry) -> Unit = { item, entry ->
        val preview = item.toEpisodeCardPreview()
        logRoutePreview("search", item.id.toString(), preview.title)
        onPlay(item.id.toString(), preview, entry)
    }
    val playSeasonEpisode: (SearchResultUiItem, Long, EpisodePlayEntry) -> Unit = { item, videoId, entry ->
        val preview = seasonEpisodeCardPreview(item, videoId.toString())
        logRoutePreview(
            route = "search_season",
            videoId = videoId.toString(),
            title = preview.title
        )
        onPlay(videoId.toString(), preview, entry)
    }

    // In a single column each card keeps its own horizontal padding and is emitted directly,
    // without a surrounding row.
    if (columns <= 1) {
        rowItems.forEach { item ->
            ResultCard(
                item = item,
                keyword = currentKeyword,
                onPlay = { entry -> playItem(item, entry) },
                onSeasonPlay = { videoId, entry -> playSeasonEpisode(item, videoId, entry) },
                onDownload = { onDownload(item) }
            )
        }
        return
    }

    // With several columns the row owns the horizontal padding, so the cards drop theirs through
    // hasTopPadding = false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
    ) {
        rowItems.forEach { item ->
            Box(modifier = Modifier.weight(1f)) {
                ResultCard(
                    item = item,
                    keyword = currentKeyword,
                    hasTopPadding = false,
                    onPlay = { entry -> playItem(item, entry) },
                    onSeasonPlay = { videoId, entry -> playSeasonEpisode(item, videoId, entry) },
                    onDownload = { onDownload(item) }
                )
            }
        }
        // Empty weighted boxes fill the slots missing from a short last row, so its cards keep the
        // same width as cards in full rows. Example: 5 items in 2 columns leave the final row with
        // one card and one empty box.
        repeat(columns - rowItems.size) {
            Box(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * One result card: a cover with status and badge, the highlighted title, tags, director and actor
 * lines, a season row for series, and play and download buttons. It also reports impression, click
 * and quit events, and it routes play requests either straight to the episode screen or back
 * through the callbacks.
 */
@Composable
internal fun ResultCard(
    item: SearchResultUiItem,
    keyword: String = "",
    hasTopPadding: Boolean = true,
    onPlay: (EpisodePlayEntry) -> Unit,
    onSeasonPlay: (Long, EpisodePlayEntry) -> Unit = { _, entry -> onPlay(entry) },
    onDownload: () -> Unit
) {
    // When a container transform token exists for this item, the card reads the navigator and can
    // navigate by itself; without a token both stay null and play goes through the callbacks.
    val transformToken = rememberContainerTransformToken(item.id)
    val navigator = if (transformToken != null) LocalNavigator.current else null
    // Navigates directly to the episode screen with the cover, title and formatted score as
    // preview data; a blank name becomes a null title. This is non-null only when both navigator
    // and token exist, and then it takes precedence over onPlay for single videos.
    val navPlayFallback = navigator?.let { nav ->
        transformToken?.let { token ->
            { entry: EpisodePlayEntry ->
                nav.navigate(
                    EpisodeRouter(
                        videoId = item.id.toString(),
                        transitionKey = token,
                        coverUrl = item.imageUrl,
                        title = item.name.ifBlank { null },
                        score = item.score?.let(::formatRoutePreviewScore),
                        startsPlaybackOnEnter = entry.startsPlaybackOnEnter
                    )
                )
            }
        }
    }
    val series = item.series
    // Season number requested in the search keyword. It is parsed only for series items and is
    // recomputed when the series or the keyword changes.
    val keywordSeasonNo = remember(series, keyword) {
        if (series == null) null else parseSeasonNoFromKeyword(keyword)
    }
    // Video id of the season whose number matches the request, used to preselect a capsule. It is
    // null when no season was requested or when no season has that number.
    val keywordSeasonVideoId = remember(series, keywordSeasonNo) {
        val requestedSeason = keywordSeasonNo ?: return@remember null
        series?.seasons?.firstOrNull { it.seasonNo == requestedSeason }?.videoId
    }
    val seriesEntryLauncher = rememberSeriesEntryLauncher()
    // Opens a given season. It navigates directly with a season preview when navigation is
    // available; otherwise it calls onSeasonPlay with the id as a Long, falling back to the item's
    // own id when the string is not numeric.
    val playSeriesSeason: (String, EpisodePlayEntry) -> Unit = { videoId, entry ->
        if (navigator != null && transformToken != null) {
            val preview = seasonEpisodeCardPreview(item, videoId)
            logRoutePreview("search_season", videoId, preview.title)
            navigator.navigate(
                EpisodeRouter(
                    videoId = videoId,
                    transitionKey = transformToken,
                    coverUrl = item.imageUrl,
                    title = preview.title,
                    score = preview.score,
                    startsPlaybackOnEnter = entry.startsPlaybackOnEnter
                )
            )
        } else {
            onSeasonPlay(videoId.toLongOrNull() ?: item.id, entry)
        }
    }
    // 行为事件上报：从 Koin 根作用域取 BehaviorTracker，未注册时为 null。
    val behaviorTracker = remember {
        // Resolved once per card. A Koin instance that is not started, or a missing registration,
        // leaves this null, and every tracking call below is then skipped by its null check.
        KoinPlatform.getKoinOrNull()?.scopeRegistry?.rootScope
            ?.getOrNull<BehaviorTracker>()
    }
    // 本卡片展示期间是否被用户点击过。
    val didClicked = remember(item.id) { mutableStateOf(false) }
    // 展示起始毫秒。
    val viewStartMillis = remember(item.id) { currentTimeMillis() }
    // Reports one impression per item id. Recomposition does not send it again, but showing a
    // different item in the same slot restarts the effect.
    LaunchedEffect(item.id) {
        behaviorTracker?.track("impression", item.id.toString(), page = "search_result")
    }
    // When the card leaves composition or its item id changes, an item-quit event records how long
    // the card was shown and whether it was clicked. The flag and the start time are keyed on the
    // same item id, so a reused card starts again from false and a fresh time. Example: shown at
    // 1000 ms and disposed at 4500 ms gives a view duration of 3500.
    DisposableEffect(item.id) {
        onDispose {
            if (behaviorTracker != null) {
                behaviorTracker.track(
                    name = BehaviorEvents.ITEM_QUIT,
                    objId = item.id.toString(),
                    page = "search_result",
                    extra = buildJsonObject {
                        put(BehaviorParam.VIEW_DURATION_MS, currentTimeMillis() - viewStartMillis)
                        put(BehaviorParam.IS_CLICKED, didClicked.value)
                    }
                )
            }
        }
    }
    // Shared entry for taps on the card, the cover and the play button. It marks the card clicked
    // and tracks a click. For a series it lets the launcher pick a season, passing the keyword's
    // season number; for a single video it navigates directly or calls onPlay.
    val play: (EpisodePlayEntry) -> Unit = { entry ->
        didClicked.value = true
        behaviorTracker?.track("click", item.id.toString(), page = "search_result")
        val launchSeriesSeason: (VideoSeason) -> Unit = { season ->
            playSeriesSeason(season.videoId, entry)
        }
        if (series != null) {
            seriesEntryLauncher.launch(series, keywordSeasonNo, launchSeriesSeason)
        } else {
            (navPlayFallback ?: onPlay).invoke(entry)
        }
    }
    // Modifier order matters below: the outer padding stays outside the clickable background and
    // the inner padding lies inside it, so the whole colored card area responds to taps.
    val cardClickModifier = Modifier.clickable(
        interactionSource = null,
        indication = LocalFocusRingOnlyIndication.current,
        onClick = { play(EpisodePlayEntry.Passive) }
    )
    // hasTopPadding switches only the horizontal outer padding; in multi-column rows the
    // surrounding row supplies that spacing instead.
    Column(
        modifier = Modifier
            .padding(
                horizontal = if (hasTopPadding) MyukoTheme.paddings.huge else 0.dp,
                vertical = MyukoTheme.paddings.small
            )
            .background(
                color = MyukoTheme.colorScheme.bgColorContainer,
                shape = MyukoTheme.shapes.medium
            )
            .then(cardClickModifier)
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)
    ) {
        Row {
            FilmItem(
                modifier = Modifier.size(RESULT_COVER_SIZE),
                imageUrl = item.imageUrl,
                shape = MyukoTheme.shapes.smallMedium,
                imageSlotKey = coverImageSlotKey(item.id.toString()),
                onClick = { play(EpisodePlayEntry.Passive) }
            ) {
                // The episode status text is drawn only when it is not blank, and it is
                // end-aligned together with the badge stack.
                FilmStack(
                    meta = {
                        if (item.episodeStatus.isNotBlank()) {
                            SingleText(
                                text = item.episodeStatus,
                                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                                style = MyukoTheme.typography.labelSmall,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(
                                    end = MyukoTheme.paddings.medium,
                                    bottom = MyukoTheme.paddings.medium
                                )
                            )
                        }
                    },
                    badges = { VideoBadge(item.badgeTag) },
                    arrangement = Arrangement.End
                )
            }
            Column(
                modifier = Modifier
                    .padding(start = MyukoTheme.paddings.large),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)
            ) {
                // 优先高亮服务端给出的匹配词，没有时高亮当前搜索词。
                val highlightKeyword = item.highlightMatch.ifEmpty { keyword }
                // Builds the title with the first case-insensitive match of the highlight drawn in
                // the brand color, splitting the name into prefix, match and suffix. Example: the
                // name "Alpha Beta" with the highlight "beta" gives index 6, the prefix "Alpha ",
                // a colored "Beta" and an empty suffix.
                val title = buildAnnotatedString {
                    val index = if (highlightKeyword.isNotEmpty()) {
                        item.name.indexOf(highlightKeyword, ignoreCase = true)
                    } else {
                        -1
                    }
                    // An empty highlight or no match falls back to the plain name.
                    if (highlightKeyword.isNotEmpty() && index >= 0) {
                        append(item.name.substring(0, index))
                        withStyle(SpanStyle(color = MyukoTheme.colorScheme.brandColor)) {
                            append(item.name.substring(index, index + highlightKeyword.length))
                        }
                        append(item.name.substring(index + highlightKeyword.length))
                    } else {
                        append(item.name)
                    }
                }
                if (series != null) {
                    // A weight without fill lets the title shrink with an end ellipsis so the
                    // series count tag stays visible, while the tag still sits right after a short
                    // title.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f, fill = false),
                            style = MyukoTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        SeriesCountTag(
                            series = series,
                            modifier = Modifier.padding(start = MyukoTheme.paddings.small)
                        )
                    }
                } else {
                    // Single videos have no trailing tag, so the title is ellipsized in the middle
                    // and keeps both ends of a long name.
                    Text(
                        text = title,
                        style = MyukoTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis
                    )
                }

                // Tags are laid out on one line by SingleLineRow with medium spacing, and each tag
                // is drawn as a small filled chip.
                if (item.tags.isNotEmpty()) {
                    SingleLineRow(
                        spacing = MyukoTheme.paddings.medium
                    ) {
                        item.tags.forEach { tag ->
                            Text(
                                text = tag,
                                style = MyukoTheme.typography.labelLarge,
                                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                                modifier = Modifier
                                    .background(
                                        color = MyukoTheme.colorScheme.bgColorSecondaryPage,
                                        shape = MyukoTheme.shapes.small
                                    )
                                    .padding(
                                        horizontal = MyukoTheme.paddings.small,
                                        vertical = MyukoTheme.paddings.extraSmall / 2
                                    )
                            )
                        }
                    }
                }

                // The credit block appears only when at least one of director or actors has text,
                // and each line is shown only when its own text is not blank.
                if (item.director.isNotBlank() || item.actors.isNotBlank()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)
                    ) {
                        if (item.director.isNotBlank()) {
                            Text(
                                text = "导演：${item.director}",
                                style = MyukoTheme.typography.labelLarge,
                                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        if (item.actors.isNotBlank()) {
                            Text(
                                text = "主演：${item.actors}",
                                style = MyukoTheme.typography.labelLarge,
                                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }

        // Selecting a capsule counts as a click on this card but reports the season's video id. It
        // opens that season directly, without the series launcher that the other entry points use.
        if (series != null) {
            SeasonCapsuleRow(
                series = series,
                selectedVideoId = keywordSeasonVideoId,
                onSelectSeason = { season ->
                    didClicked.value = true
                    behaviorTracker?.track("click", season.videoId, page = "search_result")
                    playSeriesSeason(season.videoId, EpisodePlayEntry.Passive)
                }
            )
        }

        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // A series may supply a play label tied to the keyword's season; otherwise the default
            // label is used.
            val playText = series?.playButtonTextOrNull(keywordSeasonNo) ?: "立即播放"
            val playStyle = AppButtonStyles.mediumFilled
            val downloadStyle = AppButtonStyles.mediumSecondary
            val spacing = MyukoTheme.paddings.medium
            val iconSpacing = MyukoTheme.paddings.extraSmall
            // Half of the row after the gap. Icons are considered only when this half reaches
            // SEARCH_RESULT_BUTTON_ICON_MIN_WIDTH.
            val availableEqualWidth = (maxWidth - spacing) / 2f
            val canShowButtonIcons = availableEqualWidth >= SEARCH_RESULT_BUTTON_ICON_MIN_WIDTH

            val density = LocalDensity.current
            val textMeasurer = rememberTextMeasurer(cacheSize = 4)
            // The widths are measured again only when the width, label, styles, icon allowance,
            // density or measurer change.
            val actionWidths = remember(
                maxWidth,
                playText,
                playStyle,
                downloadStyle,
                canShowButtonIcons,
                density,
                textMeasurer
            ) {
                // Without a width bound there is nothing to measure against, so both buttons share
                // the row evenly and the icon allowance is kept.
                if (!constraints.hasBoundedWidth) {
                    SearchResultActionWidths.equal(canShowButtonIcons)
                } else {
                    // Each button's horizontal content padding, read as left-to-right, is added to
                    // its measured text so the comparison uses the full content width of the
                    // button.
                    val playButtonExtraWidth = playStyle.contentPadding.calculateLeftPadding(
                        LayoutDirection.Ltr
                    ) + playStyle.contentPadding.calculateRightPadding(LayoutDirection.Ltr)
                    val downloadButtonExtraWidth = downloadStyle.contentPadding.calculateLeftPadding(
                        LayoutDirection.Ltr
                    ) + downloadStyle.contentPadding.calculateRightPadding(LayoutDirection.Ltr)
                    val playTextWidth = with(density) {
                        textMeasurer.measure(
                            text = playText,
                            style = playStyle.textStyle,
                            maxLines = 1,
                            softWrap = false
                        ).size.width.toDp()
                    } + playButtonExtraWidth
                    val downloadTextWidth = with(density) {
                        textMeasurer.measure(
                            text = "下载",
                            style = downloadStyle.textStyle,
                            maxLines = 1,
                            softWrap = false
                        ).size.width.toDp()
                    } + downloadButtonExtraWidth
                    // The icon widths include iconSpacing because each icon is padded by that
                    // amount at its end.
                    searchResultActionWidths(
                        maxWidth = maxWidth,
                        spacing = spacing,
                        playTextWidth = playTextWidth,
                        downloadTextWidth = downloadTextWidth,
                        iconWidth = AppIcons.PlayStart.defaultWidth + iconSpacing,
                        downloadIconWidth = AppIcons.PlayDownload.defaultWidth + iconSpacing,
                        canShowIcons = canShowButtonIcons
                    )
                }
            }
            val showButtonIcons = actionWidths.showIcons

            // An even split uses equal weights. Otherwise the computed fixed widths are applied,
            // and they add up to the row minus the gap.
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                AppButton(
                    onClick = { play(EpisodePlayEntry.Passive) },
                    modifier = if (actionWidths.equalSplit) {
                        Modifier.weight(1f)
                    } else {
                        Modifier.width(actionWidths.play)
                    },
                    style = playStyle
                ) {
                    // Icons are drawn only when the chosen layout includes them, so narrow cards
                    // show text alone.
                    if (showButtonIcons) {
                        Icon(
                            imageVector = AppIcons.PlayStart,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = iconSpacing)
                                .testTag("search_result_play_icon")
                        )
                    }
                    SingleText(
                        text = playText,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                AppButton(
                    onClick = onDownload,
                    modifier = if (actionWidths.equalSplit) {
                        Modifier.weight(1f)
                    } else {
                        Modifier.width(actionWidths.download)
                    },
                    style = downloadStyle
                ) {
                    if (showButtonIcons) {
                        Icon(
                            imageVector = AppIcons.PlayDownload,
                            contentDescription = null,
                            modifier = Modifier.padding(end = iconSpacing)
                        )
                    }
                    SingleText(
                        text = "下载",
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Marks the end of the list with the footer row's end state.
 */
@Composable
fun BottomEndDivider(
    modifier: Modifier = Modifier
) {
    ListFooterRow(
        state = ListFooterState.End,
        modifier = modifier
    )
}

/**
 * Fixed in-memory result items with different field combinations: a short title with a badge and
 * highlight, a long title that exercises ellipsis, and an item with neither a badge nor an episode
 * status.
 */
internal val fakeSearchResultItems = listOf(
    SearchResultUiItem(
        id = 1000L,
        name = "长安的荔枝",
        imageUrl = "https://picsum.photos/300/400?random=0",
        badgeTag = FilmBadgeTag.Generic("4K", "4K"),
        tags = listOf("内地", "电视剧", "2025"),
        score = 8.5f,
        episodeStatus = "已完结 共38集",
        director = "周明远",
        actors = "范冰冰 李晨 邓超 田曦薇 张凌赫 孔雪儿",
        highlightMatch = "长安"
    ),
    SearchResultUiItem(
        id = 1001L,
        name = "这是一个长标题，最大限制两行这是一个长标题，最大限制两行",
        imageUrl = "https://picsum.photos/300/400?random=1",
        badgeTag = FilmBadgeTag.Generic("hd", "高清"),
        tags = listOf("内地", "电视剧", "2025"),
        score = 8.5f,
        episodeStatus = "更新至12集",
        director = "周明远",
        actors = "范冰冰 李晨 邓超",
        highlightMatch = "长标题"
    ),
    SearchResultUiItem(
        id = 1002L,
        name = "长安的荔枝（电影版）",
        imageUrl = "https://picsum.photos/300/400?random=2",
        tags = listOf("内地", "电影", "2025"),
        score = 8.5f,
        director = "周明远",
        actors = "范冰冰 李晨 邓超",
        highlightMatch = "长安"
    )
)

/**
 * Adds the search section to a lazy list. A header always comes first, followed by content chosen
 * by the result state. Rows use index-based keys with distinct prefixes before and after the
 * banner, so the two groups never share a key.
 */
fun LazyListScope.searchResultContent(
    result: SearchResultUiModel,
    currentKeyword: String,
    columns: Int,
    isLoadingMore: Boolean,
    hasLoadMoreError: Boolean,
    onRetry: () -> Unit,
    onFeedback: () -> Unit,
    onVipPromotionClick: () -> Unit,
    onPlay: (String, com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview, EpisodePlayEntry) -> Unit,
    onDownload: (SearchResultUiItem) -> Unit,
    onLoadMore: () -> Unit,
) {
    item(key = "search_result_header") {
        ResultHeader(onFeedback = onFeedback)
    }

    when (result) {
        is SearchResultUiModel.Result -> {
            val items = result.results
            // Results are split at the banner index, which places the banner after the first full
            // row. Example: 7 items in 3 columns give index 3, so one leading row of three comes
            // first, then the banner, then trailing rows of three and one.
            val bannerInsertIndex = searchVipBannerInsertIndex(
                itemCount = items.size,
                columns = columns
            )
            val leadingItems = items.subList(0, bannerInsertIndex)
            val trailingItems = items.subList(bannerInsertIndex, items.size)

            if (leadingItems.isNotEmpty()) {
                // chunked needs a positive size, and calculateResultColumns never returns less
                // than 1.
                val rows = leadingItems.chunked(columns)
                items(
                    count = rows.size,
                    key = { index -> "result_row_before_banner_$index" }
                ) { index ->
                    val rowItems = rows[index]
                    ResultCardRow(
                        rowItems = rowItems,
                        columns = columns,
                        currentKeyword = currentKeyword,
                        onPlay = onPlay,
                        onDownload = onDownload
                    )
                }
            }

            // The banner item is added for any non-empty result, even when every item falls before
            // it; VipPromotionBanner itself may still draw nothing.
            if (items.isNotEmpty()) {
                item(key = "vip_promotion_banner") {
                    VipPromotionBanner(onClick = onVipPromotionClick)
                }
            }

            if (trailingItems.isNotEmpty()) {
                val trailingRows = trailingItems.chunked(columns)
                items(
                    count = trailingRows.size,
                    key = { index -> "result_row_after_banner_$index" }
                ) { index ->
                    val rowItems = trailingRows[index]
                    ResultCardRow(
                        rowItems = rowItems,
                        columns = columns,
                        currentKeyword = currentKeyword,
                        onPlay = onPlay,
                        onDownload = onDownload
                    )
                }
            }

            // The loading and error footers depend on separate flags, so both can appear at once.
            if (isLoadingMore) {
                item(key = "loading_more") {
                    ListFooterRow(ListFooterState.Loading)
                }
            }

            if (hasLoadMoreError) {
                // Retry from this footer calls onLoadMore, while onRetry is used by the full-page
                // error state below.
                item(key = "load_more_error") {
                    ListFooterRow(
                        state = ListFooterState.Failed,
                        onRetry = onLoadMore
                    )
                }
            }
        }

        // An empty search shows a placeholder whose link calls onFeedback, the same action as the
        // header link.
        SearchResultUiModel.NoResult -> item(key = "search_no_result") {
            StatusPlaceholder(
                state = StatusState.Empty(
                    icon = AppIcons.EmptyPlaceholder2,
                    title = "未找到相关内容，换个关键词试试",
                    hint = EmptyHint.Link(
                        prefix = "找不到想看的？",
                        text = "去反馈",
                        onClick = onFeedback
                    )
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MyukoTheme.paddings.extraColossal * 2)
            )
        }

        // A failed search shows an error placeholder instead of results, and its retry calls
        // onRetry.
        SearchResultUiModel.Error -> item(key = "search_error") {
            StatusPlaceholder(
                state = StatusState.Error(onRetry = onRetry),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MyukoTheme.paddings.extraColossal + MyukoTheme.paddings.mediumLarge)
            )
        }
    }
}
