package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.isSkinsApplicable
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.HomeTabEntryCounter
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.SlowLoadingTip
import com.yy.myuko.shared.presentation.widget.rememberStaleBarGate
import kotlinx.coroutines.delay

@Suppress("LongMethod", "LongParameterList")
@Composable
fun HomeCategoryPage(
    categoryId: String,
    /** 当前分类页是否是用户正在查看的页面。 */
    isVisible: Boolean,
    contentState: CategoryContentState,
    loadEdgeInset: Dp = 0.dp,
    renderer: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    onEvent: (HomeAction) -> Unit,
    /** content 用于背景层顶部留白，overlay 用于提示条与加载边缘的顶部留白。 */
    insets: HomeImmersivePageInsets = HomeImmersivePageInsets.zero,
    /** false 时隐藏内容同步提示与首次加载慢提示。 */
    showStale: Boolean = true,
) {
    // 仅活动 tab 才参与提示判定。
    val mainTabActive = LocalMainTabActive.current
    // 进入计数随活动状态变化，与分类 id 一起作为提示门闩的键。
    val tabEntry = remember(categoryId) { HomeTabEntryCounter() }.entryFor(mainTabActive)
    val content = contentOrNull(contentState)
    val isContentRefreshing = contentState is CategoryContentState.Content.Refreshing
    // 下拉刷新阶段，切换分类时重置。
    var pullRefreshPhase by remember(categoryId) { mutableStateOf(HomePullRefreshPhase.Idle) }
    // 每次下拉刷新递增的刷新令牌，切换分类时重置。
    var pullRefreshToken by remember(categoryId) { mutableIntStateOf(0) }

    // Keyed on the boolean, so this reruns only when the refreshing flag flips, not on every state
    // change.
    LaunchedEffect(isContentRefreshing) {
        pullRefreshPhase = pullRefreshPhase.onContentRefreshingChanged(isContentRefreshing)
    }

    // 等待开始的阶段在宽限期后过期。
    LaunchedEffect(pullRefreshPhase) {
        if (pullRefreshPhase == HomePullRefreshPhase.AwaitingStart) {
            // This effect is keyed on the phase, so if the phase leaves AwaitingStart within 1000
            // ms the coroutine is cancelled and the grace expiry never applies.
            delay(1000L)
            pullRefreshPhase = pullRefreshPhase.onStartGraceExpired()
        }
    }

    val isLoadingMore = contentState is CategoryContentState.Content.LoadingMore
    val isGuessYouLikeLoadEnabled = contentState is CategoryContentState.Content
    val loaded = contentState as? CategoryContentState.Content
    // The footer requires the page to be visible and loaded content that has both a guess module
    // and more pages.
    val hasGuessYouLikeFooter = isVisible &&
        loaded != null &&
        loaded.hasGuessModule &&
        loaded.hasMore
    val canLoadMore = isVisible &&
        loaded != null &&
        loaded.canLoadMore
    // 仅在有猜你喜欢模块且还有更多时启用底部加载。
    val loadLayoutState = rememberLoadLayoutState(
        isEnableLoadMore = hasGuessYouLikeFooter,
    )
    val activeSkins = LocalSkinsConfig.current
    val isSkinsActive = activeSkins.isSkinsApplicable()
    val baseModifier =
        Modifier
            .let { m ->
                if (insets.overlay > 0.dp) {
                    // Compose padding rejects negative values, so the inset is applied only when
                    // it is positive. Zero or negative leaves the modifier unchanged.
                    m.padding(top = insets.overlay)
                } else {
                    m
                }
            }
    // 背景层：按 content inset 留出顶部空间，并叠加刷新/加载背景。
    val backdropModifier =
        Modifier
            .fillMaxSize()
            .let { m ->
                if (insets.content > 0.dp) {
                    // The same positive-only guard applies to the content inset.
                    m.padding(top = insets.content)
                } else {
                    m
                }
            }
            .testTag("home-category-background-layer")
            .homeRefreshLoadBackground(
                isSkinsActive,
                contentState,
                loadLayoutState,
            )

    Box(
        modifier = backdropModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Load-more is enabled only while loading more, and the footer stays visible when disabled
        // for any Content state.
        VerticalPullTLoadLayout(
            isRefreshing = pullRefreshPhase.showsRefreshing,
            onRefresh = {
                if (isVisible &&
                    HomePullRefreshGate.canStart(isContentRefreshing)
                ) {
                    // The token is bumped before dispatch, so each accepted pull sends a new
                    // value. It restarts from 0 whenever categoryId changes, because it is
                    // remembered per category.
                    pullRefreshToken += 1
                    pullRefreshPhase = HomePullRefreshPhase.Refreshing
                    onEvent(
                        HomeAction.RefreshCategory(
                            categoryId = categoryId,
                            refreshToken = pullRefreshToken,
                        ),
                    )
                    // This is sent after RefreshCategory, with deferWindow off for a pull the user
                    // started.
                    onEvent(HomeAction.RecordBannerRefresh(deferWindow = false))
                    // The return value reports whether the pull was accepted. The false branch
                    // dispatches no event.
                    true
                } else {
                    false
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .testTag("home-category-visual-content-layer"),
            isEnableLoadMore = isLoadingMore,
            onLoadMore = if (canLoadMore) {
                // Keyed on contentState, so the lambda asks the policy about the current state. It
                // is only created while canLoadMore is true.
                remember(contentState, onEvent, categoryId) {
                    {
                        if (HomeLoadMorePolicy.decide(contentState) == HomeLoadMoreDecision.LOAD) {
                            onEvent(HomeAction.LoadNextPage(categoryId))
                            true
                        } else {
                            false
                        }
                    }
                }
            } else {
                null
            },
            showFooterWhenDisabled = isGuessYouLikeLoadEnabled,
            loadLayoutState = loadLayoutState,
            loadFooter = { footerTrigger, displayState, totalHeight ->
                HomeCategoryLoadFooter(
                    trigger = footerTrigger,
                    displayState = displayState,
                    totalHeight = totalHeight,
                    inset = loadEdgeInset,
                    fillHeightModifier = baseModifier,
                )
            },
        ) {
            // Both checks are needed, since content comes from contentOrNull. States that match
            // neither branch leave the slot empty.
            if (contentState is CategoryContentState.Content.Loaded && content != null) {
                renderer.invoke(content, contentState.banners)
            } else if (contentState is CategoryContentState.Content.InitialFailure ||
                contentState is CategoryContentState.Content.Refreshing ||
                contentState is CategoryContentState.Content.Loading
            ) {
                HomeImmersiveLoadingBody(
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // 活动 tab、页面可见且正在展示旧内容时请求展示过期提示条。
        val staleBarRequested = isVisible && showStale && mainTabActive && contentState.isShowingStaleContent
        // Remembered so the bar gets the same lambda across recompositions until onEvent or
        // categoryId changes.
        val staleBarDismiss = remember(onEvent, categoryId) {
            { onEvent(HomeAction.DismissCategoryStale(categoryId)) }
        }
        // The gate is keyed on the category and tab-entry pair, so switching category or
        // re-entering the tab gets a fresh gate.
        StaleContentBar(
            isRequested = staleBarRequested,
            onDismiss = staleBarDismiss,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .then(baseModifier)
                .testTag("home_stale_content_bar"),
            gate = rememberStaleBarGate(categoryId to tabEntry),
            floating = true,
        )
        // 首次加载时展示慢加载提示。
        SlowLoadingTip(
            isRequested = isVisible && showStale && contentState.isFirstLoading,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .then(baseModifier)
                .testTag("home_slow_loading_tip"),
            floating = true,
        )
    }
}
