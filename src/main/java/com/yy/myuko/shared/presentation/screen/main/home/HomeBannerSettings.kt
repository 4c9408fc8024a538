/*
 * Reads the home banner style and the autoscroll switch from the skin manager's home template
 * parameters, looked up through Koin on every call. With no SkinsManager registered or the key
 * absent, the parsers receive null and autoscroll stays off.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.business.skins.api.SkinsManager
import org.koin.mp.KoinPlatform

/** 皮肤包首页模板参数里的横幅样式 key（值为 [HomeBannerStyle.configValue]）。 */
internal const val HomeBannerStyleParamKey = "home.bannerStyle"

/** 皮肤包首页模板参数里的横幅自动滚动开关 key。 */
internal const val HomeBannerAutoScrollParamKey = "home.bannerAutoScroll"

/**
 * Each read goes to Koin and to the params flow's current value, so callers see the latest skin
 * without any caching here.
 */
private fun homeTemplateParam(key: String): String? =
    KoinPlatform.getKoin().getOrNull<SkinsManager>()?.homeTemplateParams?.value?.get(key)

/**
 * 皮肤包配置的首页横幅样式；未配置或样式未注册时为 null（不改写模板）。
 */
internal fun loadHomeBannerStyle(): HomeBannerStyle? =
    HomeBannerStyle.parse(homeTemplateParam(HomeBannerStyleParamKey))

/**
 * 皮肤包配置的首页横幅自动滚动开关；默认关闭，仅 `"true" | "1" | "yes" | "on"`（去空白 + 小写）时开启。
 */
internal fun loadHomeBannerAutoScrollEnabled(): Boolean =
    homeTemplateParam(HomeBannerAutoScrollParamKey)?.trim()?.lowercase() in setOf("true", "1", "yes", "on")
