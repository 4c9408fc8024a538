/*
 * Connects banner style specs to rendering and to the component registry. bannerStyle wraps a
 * registered base component together with a sanitized spec. bannerStyles collects the specs of all
 * such wrapped components, and bannerStyleByKey searches that list. BannerStyleContent sanitizes
 * the spec again under remember and dispatches on the frame type to one of three renderers.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel

/**
 * Fallback fadeLength that BannerBackdropSpec.sanitized uses when the given length is not finite.
 */
internal val BannerBackdropFadeLength = 96.dp

/**
 * Banner 可变样式原语：按帧 spec 分发渲染。
 */
@Composable
fun BannerStyleContent(
    spec: BannerStyleSpec,
    availableWidth: Dp,
    banners: List<BannerUiModel>,
    indicator: (@Composable (Int, Int) -> Unit)?,
    categoryContent: CategoryContentUiModel?,
    backgroundColor: Color?,
    onClicked: (HomeUiEvent) -> Unit,
) {
    // 先按 spec 纠偏（spec 不变时复用结果），再按帧类型分发。
    val safeSpec = remember(spec) { spec.sanitized() }
    // Only FullBleed receives backgroundColor; Slider and Card never see it.
    when (val frame = safeSpec.frame) {
        is BannerFrameSpec.Slider -> SliderBannerContent(
            safeSpec, frame, availableWidth,
            banners, indicator, categoryContent, onClicked,
        )

        is BannerFrameSpec.FullBleed -> FullBleedBannerContent(
            safeSpec, frame, availableWidth,
            banners, indicator, categoryContent,
            backgroundColor, onClicked,
        )

        is BannerFrameSpec.Card -> CardBannerContent(
            safeSpec, frame, availableWidth,
            banners, indicator, categoryContent, onClicked,
        )
    }
}

/**
 * 先执行 register，再把 spec.componentType 对应的已注册组件包装为样式组件注册。
 * componentType 未注册时抛 IllegalArgumentException。
 */
fun ComponentRegistry.bannerStyle(spec: BannerStyleSpec, register: ComponentRegistry.() -> Unit) {
    // register must run before the lookup so that the component it adds can be found by get.
    register()
    val base = get(spec.componentType)
    // A missing componentType throws IllegalArgumentException, and nothing is added to the
    // registry.
    require(base != null) { "banner component ${spec.componentType} not registered" }
    @Suppress("UNCHECKED_CAST")
    this += BannerStyledComponent(base as DynamicComponent<ComponentProperties>, spec.sanitized())
}

/** 按 key（去空白、转小写）查找已注册的样式 spec；key 为空或未找到时返回 null。 */
fun ComponentRegistry.bannerStyleByKey(key: String?): BannerStyleSpec? {
    if (key == null) return null
    // Normalized the same way as the stored key in BannerStyleSpec.sanitized, so " Hero " matches
    // "hero".
    val normalized = key.trim().lowercase()
    if (normalized.isEmpty()) return null
    // Linear scan over all components; with duplicate keys, the first match in allComponents order
    // wins.
    return bannerStyles().firstOrNull { it.key == normalized }
}

/** 所有已注册的 Banner 样式 spec。 */
fun ComponentRegistry.bannerStyles(): List<BannerStyleSpec> =
    allComponents.mapNotNull { (it as? BannerStyledComponent)?.spec }

/** The banner styles the app ships, one per registered banner component. */
object BuiltinBannerStyles {
    /** The default slider banner inside the content, with no backdrop. */
    val current = BannerStyleSpec(
        key = "current",
        componentType = "HomeBanner",
        frame = BannerFrameSpec.Slider(),
        backdrop = BannerBackdropSpec(fill = BannerBackdropFill.None),
        overlayHeader = false,
        header = BannerHeaderPolicy.Default,
    )

    /** A full-bleed image running under the header. */
    val immersive = BannerStyleSpec(
        key = "immersive",
        componentType = "HomeBannerImmersive",
        frame = BannerFrameSpec.FullBleed(),
        backdrop = BannerBackdropSpec(fill = BannerBackdropFill.None),
        overlayHeader = true,
        header = BannerHeaderPolicy.Default,
    )

    /** A centred card over a backdrop in the banner's colour. */
    val card = BannerStyleSpec(
        key = "card",
        componentType = "HomeBannerCard",
        frame = BannerFrameSpec.Card(),
        backdrop = BannerBackdropSpec(fill = BannerBackdropFill.Solid),
        overlayHeader = true,
        header = BannerHeaderPolicy.Default,
    )

    /** A full-bleed banner over a solid backdrop in the banner's colour. */
    val solid = BannerStyleSpec(
        key = "solid",
        componentType = "HomeBannerSolid",
        frame = BannerFrameSpec.FullBleed(),
        backdrop = BannerBackdropSpec(fill = BannerBackdropFill.Solid),
        overlayHeader = true,
        header = BannerHeaderPolicy.Default,
    )

    /** A full-bleed banner over a blurred copy of its image. */
    val blur = BannerStyleSpec(
        key = "blur",
        componentType = "HomeBannerBlur",
        frame = BannerFrameSpec.FullBleed(),
        backdrop = BannerBackdropSpec(fill = BannerBackdropFill.Blur),
        overlayHeader = true,
        header = BannerHeaderPolicy.Default,
    )
}
