package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * 首页布局组件发出的界面事件,由首页收集后导航或转成 [HomeAction]。
 */
sealed interface HomeUiEvent : ComponentEvent {
    /** 点了轮播图。 */
    data class BannerClicked(val banner: BannerUiModel) : HomeUiEvent

    /** 点了列表中的影片。 */
    data class FilmItemClicked(val film: FilmUiModel) : HomeUiEvent

    /** 分类列表是否滚到顶。 */
    data class ListAtTopChanged(val categoryId: String, val atTop: Boolean) : HomeUiEvent

    /** 分类列表请求加载更多。 */
    data class LoadMoreRequested(val categoryId: String) : HomeUiEvent

    /** 点了搜索框。 */
    data object SearchClicked : HomeUiEvent

    /** 点了看广告领会员的入口。 */
    data object VipRewardIconClicked : HomeUiEvent

    /** 点了频道行尾的「更多频道」。 */
    data object ChannelMoreClicked : HomeUiEvent

    /** 点了排行榜入口格。 */
    data object RankListClicked : HomeUiEvent
}
