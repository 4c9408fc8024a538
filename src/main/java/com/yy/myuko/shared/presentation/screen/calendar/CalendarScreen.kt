/*
 * Shows the release calendar. CalendarScreen collects the view-model state with the lifecycle and
 * sends ShowMessage effects to the toaster. It splits the actions coming from the stateless
 * content: the three navigation actions leave through callbacks and all others go to
 * dispatchAction. The content reads a single day state, the one for the selected day tab. From it,
 * the content stacks day tabs, optional channel tabs and a stale-content bar. Below them sits
 * exactly one of four bodies: first-load spinner, error, empty or film list. The list pages by
 * sending LoadMore near its end and refreshes on pull, with guards so the two do not overlap. Two
 * preview states close the file.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem1
import com.yy.myuko.shared.presentation.screen.calendar.component.FilmGrid
import com.yy.myuko.shared.presentation.screen.calendar.component.FollowSelectedTabRow
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import kotlinx.datetime.LocalDate

/**
 * The release calendar. As the main shell's New film tab it draws no bar of its own
 * ([onShowBottomNavigation] false) and keeps [bottomPadding] clear; opened as a route it has a
 * back bar with a way home.
 */
@Composable
fun CalendarScreen(
    onEpisodeClick: (videoId: String) -> Unit,
    onBack: () -> Unit = {},
    onHomeClick: () -> Unit = {},
    onShowBottomNavigation: Boolean = true,
    bottomPadding: Dp = 0.dp,
    model: CalendarViewModel = viewModel { CalendarViewModel() },
) {
    // Collection follows the lifecycle, so updates pause while the screen is not at least started.
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // ShowMessage is the only effect, and it becomes a toast.
    model.collectSideEffects { effect ->
        when (effect) {
            is CalendarEffect.ShowMessage -> toaster.show(effect.message)
        }
    }
    CalendarScreenContent(
        state = state,
        onAction = { action ->
            // Navigation leaves through the callbacks; everything else goes to the view model.
            when (action) {
                is CalendarAction.NavigateToEpisodePlay -> onEpisodeClick(action.videoId)
                // NavigateBack and NavigateToMain are only sent by the standalone nav bar, so in
                // tab mode these branches stay idle.
                CalendarAction.NavigateBack -> onBack()
                CalendarAction.NavigateToMain -> onHomeClick()
                else -> model.dispatchAction(action)
            }
        },
        standalone = onShowBottomNavigation,
        bottomPadding = bottomPadding,
    )
}

/**
 * Stateless: everything comes from state, and every user intent goes out through onAction. This
 * lets the preview states below drive it directly.
 */
@Composable
fun CalendarScreenContent(
    state: CalendarState,
    onAction: (CalendarAction) -> Unit,
    standalone: Boolean = false,
    bottomPadding: Dp = 0.dp,
) {
    // Every branch below reads this per-day state rather than the whole CalendarState, so
    // switching days swaps the entire body.
    val dayState = state.currentDayState()
    // The bottom padding wraps the whole column, so the list ends above the shell's bottom bar in
    // tab mode.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .padding(bottom = bottomPadding),
    ) {
        // Standalone means route mode, so only then does the screen draw its own bar with back and
        // home.
        if (standalone) {
            NavBar(
                title = "追新",
                onBack = { onAction(CalendarAction.NavigateBack) },
                rightContent = {
                    Text(
                        text = "首页",
                        modifier = Modifier.clickable { onAction(CalendarAction.NavigateToMain) },
                        style = MyukoTheme.typography.bodyLarge,
                    )
                },
            )
        }
        CalendarDayTabs(state, onAction)
        // A day with no visible channels draws no channel row at all.
        val channelTabs = dayState.visibleChannelTabs()
        if (channelTabs.isNotEmpty()) {
            // The highlighted channel is resolveSelectedChannelId's answer for the state's
            // selection, computed against this day's data.
            CalendarChannelTabs(channelTabs, dayState.resolveSelectedChannelId(state.selectedChannelId), onAction)
        }
        // Shown whenever isStaleContent says so for the day. The retry spinner follows
        // staleBarRetryPending, which is separate from the body's own loading.
        StaleContentBar(
            visible = isStaleContent(dayState),
            loading = state.staleBarRetryPending,
            onRetry = { onAction(CalendarAction.RefreshFromStaleBar) },
        )
        // Order matters. The first-load spinner wins over everything. The error body shows only
        // for a day that never loaded, so a loaded day with an error message keeps its content.
        // Empty comes next, and the list is the fallback. For example, loaded = true with
        // errorMessage "x" and one group still shows the list.
        when {
            dayState.isFirstLoading() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            // Retry reloads the day currently selected.
            !dayState.loaded && dayState.errorMessage != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                StatusPlaceholder(
                    StatusState.Error(onRetry = { onAction(CalendarAction.LoadDay(state.dayIndex)) }, message = dayState.errorMessage),
                )
            }
            // Tests every group of the day, not the channel-filtered groups the list draws.
            dayState.filmGroups.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                StatusPlaceholder(StatusState.Empty(icon = AppIcons.EmptyItem1, title = "这一天没有更新"))
            }
            else -> CalendarFilmList(state, dayState, onAction, Modifier.weight(1f))
        }
    }
}

/**
 * Draws one tab per entry in state.days, with dayIndex marking the selected one.
 */
@Composable
private fun CalendarDayTabs(state: CalendarState, onAction: (CalendarAction) -> Unit) {
    // Each tab's modifier starts from onPlaced, the modifier the row hands to each item, and adds
    // the click on top of it.
    FollowSelectedTabRow(
        selectedIndex = state.dayIndex,
        itemCount = state.days.size,
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        spacing = MyukoTheme.paddings.large,
    ) { index, onPlaced ->
        val day = state.days[index]
        val selected = index == state.dayIndex
        Column(
            modifier = onPlaced.clickable { onAction(CalendarAction.SelectDay(index)) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The upper line is a relative or weekday label, and the lower line is the date as
            // month-day. Both switch to the brand color when selected.
            Text(
                text = day.relativeDayOrWeekLabel(),
                style = MyukoTheme.typography.titleMedium,
                color = if (selected) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
            Text(
                text = day.formatToMMddDash(),
                style = MyukoTheme.typography.labelMedium,
                color = if (selected) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
    }
}

@Composable
private fun CalendarChannelTabs(
    channels: List<CalendarChannelUiModel>,
    selectedChannelId: String?,
    onAction: (CalendarAction) -> Unit,
) {
    // indexOfFirst gives -1 when the id is null or absent from this list. For example, with
    // selection "9" and channels "1", "2", no tab is highlighted and -1 is passed to the row.
    val selectedIndex = channels.indexOfFirst { it.id == selectedChannelId }
    FollowSelectedTabRow(
        selectedIndex = selectedIndex,
        itemCount = channels.size,
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.small),
        spacing = MyukoTheme.paddings.mediumLarge,
    ) { index, onPlaced ->
        val channel = channels[index]
        // A click sends the channel's id, not its index, so the selection survives a reordered
        // channel list.
        Text(
            text = channel.name,
            modifier = onPlaced.clickable { onAction(CalendarAction.SelectChannel(channel.id)) },
            style = MyukoTheme.typography.bodyMedium,
            color = if (index == selectedIndex) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorSecondary,
        )
    }
}

@Composable
private fun CalendarFilmList(
    state: CalendarState,
    dayState: CalendarDayState,
    onAction: (CalendarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered inside one branch of the when above. Leaving the list branch, for example to the
    // spinner, forgets it, and the scroll position restarts at the top.
    val listState = rememberLazyListState()
    // The layout's own load-more is turned off. Paging comes only from the effect below.
    val loadLayoutState = rememberLoadLayoutState(isEnableLoadMore = false)
    LazyListPaginationEffect(listState, 3) {
        // canLoadMore receives the pull-refresh flag, so no LoadMore starts while a refresh runs.
        // The request targets the day shown.
        if (dayState.canLoadMore(isRefreshing = state.isPullToRefresh)) onAction(CalendarAction.LoadMore(state.dayIndex))
    }
    // onRefresh returns whether a refresh actually started. It refuses while refreshing or while
    // more is loading, so for example isLoadingMore = true yields false and sends no Refresh.
    VerticalPullTLoadLayout(
        modifier = modifier,
        isRefreshing = state.isPullToRefresh,
        loadLayoutState = loadLayoutState,
        onRefresh = {
            val canRefresh = !state.isPullToRefresh && !dayState.isLoadingMore
            if (canRefresh) onAction(CalendarAction.Refresh)
            canRefresh
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            // Groups are filtered by the raw selectedChannelId. Keys are time labels, so every
            // label must be unique within a day, or LazyColumn throws on the duplicate key.
            items(dayState.visibleFilmGroups(state.selectedChannelId), key = { it.timeLabel }) { group ->
                FilmGrid(
                    films = group.films,
                    startTime = group.timeLabel,
                    onClick = { film -> onAction(CalendarAction.NavigateToEpisodePlay(film.id)) },
                    onFavorite = { film, favorite -> onAction(CalendarAction.Favorite(film.id, favorite)) },
                    onReminder = { film, subscribe -> onAction(CalendarAction.Subscribe(film.id, subscribe)) },
                )
            }
            // The footer spinner exists only while a next page is loading.
            if (dayState.isLoadingMore) {
                item(key = "calendar-footer") {
                    Box(Modifier.fillMaxWidth().padding(MyukoTheme.paddings.medium), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            }
            // Always the last item, so the final group never touches the bottom edge.
            item(key = "calendar-bottom-space") { Spacer(Modifier.height(MyukoTheme.paddings.huge)) }
        }
    }
}

/**
 * Backs the films preview state below. Its empty coverUrl and favoriteId exist only for previews.
 */
private val fakeCalendarFilm = FilmUiModel(
    id = "preview",
    name = "示例影片",
    startTime = "20:00",
    coverUrl = "",
    episodeNum = "3",
    updateDesc = "更新至第3集",
    channelId = "1",
    categoryName = "动漫",
    typeNames = listOf("热血"),
    quality = "HD",
    isVip = false,
    isFavorited = false,
    favoriteId = "",
    isSubscribed = false,
)

/** Preview state: today's tab with one group of films. */
internal val fakeCalendarStateWithFilms = CalendarState(
    dayIndex = 0,
    days = listOf(LocalDate(2024, 1, 1)),
    dayStates = mapOf(
        0 to CalendarDayState(
            filmGroups = listOf(CalendarScheduleGroupUiModel("20:00", listOf(fakeCalendarFilm))),
            loaded = true,
            pageIndex = 1,
            totalPages = 1,
        ),
    ),
)

/** Preview state: a loaded day without films. */
internal val fakeCalendarEmptyState = CalendarState(
    dayIndex = 0,
    days = listOf(LocalDate(2024, 1, 1)),
    dayStates = mapOf(0 to CalendarDayState(loaded = true)),
)
