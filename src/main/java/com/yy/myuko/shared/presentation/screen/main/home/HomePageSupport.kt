/*
 * Glue between the home template layer and the home view model. It caches parsed template params,
 * writes the values template components bind to, forwards component actions, and turns UI events
 * into navigation or HomeAction calls. The event handler reads HomeState only to find the selected
 * category. Everything else it needs comes from the event. A process-wide MutableStateFlow lets a
 * demo setting override the skin's banner style.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * 模板参数的进程级缓存：同一份配置只解析一次，配置不变时返回同一实例。
 */
object HomeTemplateParamsCache {
    /**
     * Compared by map equality, so a new but equal configs map reuses the previous params instead
     * of reparsing.
     */
    private var lastConfigs: Map<String, String>? = null
    private var lastParams: HomeTemplateParams = HomeTemplateParams.Default

    /**
     * Synchronized so the comparison and both field writes happen together across threads.
     */
    @Synchronized
    fun refresh(configs: Map<String, String>?): HomeTemplateParams {
        // Null equals the initial null, so a first call with null returns Default without calling
        // fromConfigs.
        if (configs != lastConfigs) {
            lastConfigs = configs
            lastParams = HomeTemplateParams.fromConfigs(configs)
        }
        return lastParams
    }
}

/** 首页回到前台（ON_RESUME）时回调 [onResume]，用来续上会员兑换额度的刷新。 */
@Composable
fun VipRedeemQuotaResumeEffect(onResume: () -> Unit) {
    // Runs onResume on each ON_RESUME of the local lifecycle owner while this composable stays in
    // composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onResume() }
}

/**
 * 写入首页模板组件读取的绑定值：首页状态（scaffold 读）、列表在导航栏与 VIP 停靠条之上的留白
 * （"navPadding"）、订阅未读数（"subscriptionUnreadCount"）。
 */
internal fun homeTemplateBindings(
    value: BindsValue,
    state: HomeState,
    contentInset: Dp,
    vipHorizontalPadding: Dp,
    reservesEndViewport: Boolean,
) {
    // The state key is the qualified class name, falling back to toString where qualifiedName is
    // unavailable. Readers must build the same key.
    value.set(HomeState::class.qualifiedName ?: HomeState::class.toString(), state)
    value.set("navPadding", homeContentNavPadding(contentInset, vipHorizontalPadding, reservesEndViewport))
    value.set("subscriptionUnreadCount", state.subscriptionUnreadCount)
}

/** 把模板组件发出的 [HomeAction] 交给 [onAction]（首页 scaffold 的翻页、加载、刷新等）。 */
internal suspend fun EventRouter.collectHomeActions(onAction: (HomeAction) -> Unit) {
    // Suspends while collecting. Events that are not HomeAction are dropped here.
    collectAll().filterIsInstance<HomeAction>().collect { onAction(it) }
}

/**
 * 处理模板组件发出的首页界面事件：进搜索、进详情（影片卡 / 轮播图）、列表到顶与加载更多、
 * 看广告领会员、更多频道。
 */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
internal fun handleHomeEvent(
    event: ComponentEvent,
    viewModel: HomeViewModel,
    toAllFilms: (String) -> Unit,
    toCalendar: () -> Unit,
    toHistory: () -> Unit,
    toCacheList: () -> Unit,
    toSubscription: () -> Unit,
    toSearch: () -> Unit,
    behaviorTracker: BehaviorTracker,
    toEpisodePlay: (videoId: String, episodeNum: Int?, playerCode: String?, preview: EpisodeCardPreview?) -> Unit,
    toaster: Toaster,
    toMemberCenter: () -> Unit,
    state: HomeState,
    bannerNavigator: MyukoNavigator?,
    bannerEntryToken: String?,
) {
    when (event) {
        HomeUiEvent.SearchClicked -> toSearch()
        is HomeUiEvent.FilmItemClicked -> {
            val film = event.film
            toEpisodePlay(
                film.id,
                null,
                null,
                EpisodeCardPreview(coverUrl = film.coverUrl.ifBlank { null }, title = film.title.ifBlank { null }),
            )
        }
        is HomeUiEvent.BannerClicked -> {
            val banner = event.banner
            // A banner without a target video goes nowhere.
            if (banner.linkId.isBlank()) return
            val coverUrl = banner.imageUrl.ifBlank { null }
            val title = banner.title.ifBlank { null }
            // With a container-transform token the banner opens the episode page through its
            // shared transition; otherwise it takes the plain episode route.
            if (bannerNavigator != null && bannerEntryToken != null) {
                bannerNavigator.navigate(
                    EpisodeRouter(banner.linkId, transitionKey = bannerEntryToken, coverUrl = coverUrl, title = title),
                )
            } else {
                toEpisodePlay(banner.linkId, null, null, EpisodeCardPreview(coverUrl = coverUrl, title = title))
            }
        }
        is HomeUiEvent.ListAtTopChanged -> viewModel.invoke(HomeAction.ChangeListSettled(event.categoryId, event.atTop))
        is HomeUiEvent.LoadMoreRequested -> viewModel.invoke(HomeAction.Content.LoadMore(event.categoryId))
        HomeUiEvent.VipRewardIconClicked -> viewModel.invoke(HomeAction.WatchVipReward)
        // Does nothing when categories are not loaded or categoryIndex is outside the loaded list.
        HomeUiEvent.ChannelMoreClicked -> state.currentCategoryIdOrNull()?.let(toAllFilms)
        else -> Unit
    }
}

/** 当前选中分类的 id；分类未加载时为 null。 */
private fun HomeState.currentCategoryIdOrNull(): String? =
    (categoriesLoadState as? CategoriesLoadState.Loaded)?.categories?.getOrNull(categoryIndex)?.id

/** 演示用的横幅样式开关：有值时首页按它改写横幅样式，盖过皮肤包的样式；null 不覆盖。 */
object HomeBannerStyleDemoSwitch {
    /**
     * Null means no override. Setting a value applies to every reader in the process.
     */
    val override: MutableStateFlow<HomeBannerStyle?> = MutableStateFlow(null)
}
