/*
 * Turns a banner header's tone into the colours, alphas and shadows of the tabs, search box, icons
 * and text drawn over a banner. BannerHeaderPolicy holds the alpha settings. searchBox picks fixed
 * colours for a settled tone. BannerHeaderLiveColors blends the dark and light colour schemes by a
 * State<Float> light weight, so a tone animation can drive it. Composition locals pass the
 * declared colours, the live colours and the search content colour down the tree, and each
 * defaults to null. BannerHeaderThemedIcon and BannerHeaderText read the live colours during
 * composition, while DrawPhaseTintPainter reads them only while drawing.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.darkColorScheme
import com.yy.myuko.core.ui.foundation.theme.lightColorScheme

/**
 * 轮播图上页头装饰层（Tab、搜索栏）的配色超参；透明度类字段均在 0..1。
 */
@Immutable
data class BannerHeaderPolicy(
    /** 未选中 Tab 文字的透明度。 */
    val unselectedTabAlpha: Float,
    /** 浅色图上搜索栏提示文字的透明度。 */
    val searchHintAlpha: Float,
    /** 深色图上搜索栏提示文字的透明度。 */
    val searchHintAlphaOnDark: Float,
    /** 深色图上搜索栏底色（白）的透明度。 */
    val searchFillAlphaOnDark: Float,
    /** 深色图上 Tab 下划线的透明度。 */
    val underlineAlphaOnDark: Float,
    /** 换图时页头色调是否以动画过渡。 */
    val animateToneChange: Boolean = true,
) {
    companion object {
        /**
         * The default policy keeps animateToneChange true and draws the underline on dark images
         * fully opaque.
         */
        val Default = BannerHeaderPolicy(
            unselectedTabAlpha = 0.7f,
            searchHintAlpha = 0.6f,
            searchHintAlphaOnDark = 0.8f,
            searchFillAlphaOnDark = 0.2f,
            underlineAlphaOnDark = 1f,
        )
    }
}

/** 色调对应的"浅色配色"权重：浅色图（深色字）为 1，深色图（浅色字）为 0。 */
val BannerHeaderTone.lightFraction: Float
    get() = when (this) {
        // This weight serves as a lerp fraction: 1 selects the light scheme entirely and 0 the
        // dark one.
        BannerHeaderTone.Light -> 1f
        BannerHeaderTone.Dark -> 0f
    }

/** 页头色调切换的动画。 */
val bannerHeaderToneAnimationSpec: AnimationSpec<Float> = tween(durationMillis = 250)

/** 页头文字在图上的可读性阴影：深色图用暗影，浅色图用淡白影。 */
fun bannerHeaderTextShadow(density: Density, tone: BannerHeaderTone): Shadow =
    with(density) {
        // Both shadows sit 1dp below the text with a 4dp blur, converted through the given
        // density; at density 2 that is a 2px offset and an 8px blur.
        when (tone) {
            BannerHeaderTone.Dark -> Shadow(Color.Black.copy(alpha = 0.35f), Offset(0f, 1.dp.toPx()), 4.dp.toPx())
            BannerHeaderTone.Light -> Shadow(Color.White.copy(alpha = 0.35f), Offset(0f, 1.dp.toPx()), 4.dp.toPx())
        }
    }

/** 每个文字样式都带上 [shadow]。 */
fun Typography.withTextShadow(shadow: Shadow): Typography =
    Typography(
        displayLarge = displayLarge.copy(shadow = shadow),
        displayMedium = displayMedium.copy(shadow = shadow),
        displaySmall = displaySmall.copy(shadow = shadow),
        headlineLarge = headlineLarge.copy(shadow = shadow),
        headlineMedium = headlineMedium.copy(shadow = shadow),
        headlineSmall = headlineSmall.copy(shadow = shadow),
        titleLarge = titleLarge.copy(shadow = shadow),
        titleMedium = titleMedium.copy(shadow = shadow),
        titleSmall = titleSmall.copy(shadow = shadow),
        bodyLarge = bodyLarge.copy(shadow = shadow),
        bodyMedium = bodyMedium.copy(shadow = shadow),
        bodySmall = bodySmall.copy(shadow = shadow),
        labelLarge = labelLarge.copy(shadow = shadow),
        labelMedium = labelMedium.copy(shadow = shadow),
        labelSmall = labelSmall.copy(shadow = shadow),
    )

/** 页头声明的配色（按轮播图算出）；null 表示不在轮播图上。 */
val LocalBannerHeaderColors: ProvidableCompositionLocal<BannerHeaderColors?> = staticCompositionLocalOf { null }

/** 页头随色调逐帧变化的配色；null 表示不在轮播图页头里。 */
val LocalBannerHeaderLiveColors: ProvidableCompositionLocal<BannerHeaderLiveColors?> = staticCompositionLocalOf { null }

/** 搜索栏前景色（图标、提示文字）；null 时用主题色。 */
val LocalBannerSearchContentColor: ProvidableCompositionLocal<Color?> = staticCompositionLocalOf { null }

/** 按页头配色推导搜索栏：深色图上为半透明白底配浅色字，浅色图上沿用 [paletteBg] 配深色字。 */
fun searchBox(colors: BannerHeaderColors, paletteBg: Color): BannerSearchBoxColors {
    val policy = colors.policy
    // With the default policy, a dark image gives a white background at 0.2 alpha with white
    // content at 0.8.
    return when (colors.tone) {
        BannerHeaderTone.Dark -> BannerSearchBoxColors(
            background = Color.White.copy(alpha = policy.searchFillAlphaOnDark),
            content = Color.White.copy(alpha = policy.searchHintAlphaOnDark),
        )
        // On a light image the palette background is kept as is; with the default policy the
        // content is black at 0.6 alpha.
        BannerHeaderTone.Light -> BannerSearchBoxColors(
            background = paletteBg,
            content = Color.Black.copy(alpha = policy.searchHintAlpha),
        )
    }
}

/**
 * 页头的实时配色：在深色图配色与浅色图配色之间按 [fraction]（浅色权重）插值，绘制阶段读取，
 * 色调动画逐帧生效而不重组。
 */
@Stable
class BannerHeaderLiveColors internal constructor(
    private val dark: MyukoColorScheme,
    private val light: MyukoColorScheme,
    private val colors: BannerHeaderColors?,
    private val fraction: State<Float>,
    private val forceFallback: Boolean,
) {
    /** 当前的浅色权重（0..1）；[forceFallback] 时取最近的一端。 */
    fun lightFraction(): Float {
        // A NaN or infinite value falls back to 0, the dark end. Finite values are clamped, so 1.3
        // becomes 1 and -0.2 becomes 0.
        val f = fraction.value.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        // With forceFallback the weight snaps to an end: 0.5 gives 1, while 0.49 gives 0 and
        // renders fully dark.
        return if (forceFallback) (if (f >= 0.5f) 1f else 0f) else f
    }

    /** 按 [selector] 取两套配色里的颜色并插值。 */
    fun color(selector: (MyukoColorScheme) -> Color): Color = lerp(selector(dark), selector(light), lightFraction())

    /**
     * Without declared colours, the search colours use the default policy's alphas.
     */
    private val policy: BannerHeaderPolicy get() = colors?.policy ?: BannerHeaderPolicy.Default

    /** 搜索栏前景色。 */
    fun searchContent(): Color =
        lerp(Color.White.copy(alpha = policy.searchHintAlphaOnDark), Color.Black.copy(alpha = policy.searchHintAlpha), lightFraction())

    /** 搜索栏底色。 */
    fun searchBackground(): Color =
        lerp(Color.White.copy(alpha = policy.searchFillAlphaOnDark), light.bgColorContainer, lightFraction())

    /** 页头文字阴影：只在深色一侧（浅色字）带暗影，越接近浅色越淡。 */
    fun textShadow(): Shadow? {
        // The shadow's alpha scales with the dark weight. At fraction 0 the alpha is 0.35, at 0.6
        // it is 0.14, and at 1 no shadow is returned. The offset and blur are raw pixels here,
        // unlike bannerHeaderTextShadow, which converts from dp.
        val darkWeight = 1f - lightFraction()
        if (darkWeight <= 0f) return null
        return Shadow(Color.Black.copy(alpha = 0.35f * darkWeight), Offset(0f, 2f), 6f)
    }
}

/**
 * 页头实时配色。[externalLightFraction] 为色调动画的浅色权重；[animated] 为 false 时调用方已给出终值。
 */
@Composable
fun rememberBannerHeaderLiveColors(
    colors: BannerHeaderColors?,
    animated: Boolean,
    externalLightFraction: State<Float>,
    forceFallback: Boolean,
): BannerHeaderLiveColors {
    // The brand colour is a remember key, so both schemes are rebuilt when the theme's brand
    // colour changes.
    val brand = MyukoTheme.colorScheme.brandColor
    // The State object itself is the key, not its value, so the same instance survives animation
    // frames and reads the value at each lightFraction call.
    return remember(colors, animated, externalLightFraction, forceFallback, brand) {
        // The dark scheme is passed first because color() lerps from dark at fraction 0 to light
        // at fraction 1.
        BannerHeaderLiveColors(darkColorScheme(brand), lightColorScheme(brand), colors, externalLightFraction, forceFallback)
    }
}

/**
 * 页头里的彩色图标：按实时配色构建矢量。[build] 的参数按选择器取插值后的配色颜色；
 * [keys] 为调用方给的固定颜色，变了才重建。
 */
@Composable
fun BannerHeaderThemedIcon(
    view: BannerHeaderLiveColors,
    contentDescription: String?,
    keys: Array<Color?>,
    modifier: Modifier = Modifier,
    build: (colorScheme: ((MyukoColorScheme) -> Color) -> Color) -> ImageVector,
) {
    // The fraction is read here, so the icon recomposes while the tone animates.
    val fraction = view.lightFraction()
    // Keying on the fraction rebuilds the vector for every distinct animation value. The caller's
    // fixed colours are spread in as keys, so a change to any of them also rebuilds it.
    val vector = remember(view, fraction, *keys) {
        build { selector -> view.color(selector) }
    }
    // requiredSize keeps the vector's own default size whatever the incoming constraints.
    // Color.Unspecified leaves the vector's built-in colours untinted.
    Icon(
        imageVector = vector,
        contentDescription = contentDescription,
        modifier = modifier.requiredSize(vector.defaultWidth, vector.defaultHeight),
        tint = Color.Unspecified,
    )
}

/** 页头文字：颜色与阴影在组合时按实时配色读取。 */
@Composable
fun BannerHeaderText(
    text: String,
    style: TextStyle,
    color: () -> Color,
    shadow: () -> Shadow?,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // color() and shadow() are called here during composition, so any State read inside them
    // recomposes this text when it changes.
    Text(
        text = text,
        modifier = modifier,
        style = style.copy(color = color(), shadow = shadow()),
        maxLines = maxLines,
        overflow = overflow,
    )
}

/** 在绘制阶段按 [tint] 着色的 [Painter]：颜色变化只重绘不重组。 */
class DrawPhaseTintPainter(
    private val painter: Painter,
    private val tint: () -> Color,
) : Painter() {
    /**
     * Reporting the wrapped painter's intrinsic size makes layout treat the tinted painter like
     * the original.
     */
    override val intrinsicSize: Size get() = painter.intrinsicSize

    override fun DrawScope.onDraw() {
        // tint() is called while drawing, so a State read inside it only invalidates drawing. Each
        // draw applies a fresh tint filter over the wrapped painter at the current draw size.
        with(painter) { draw(size, colorFilter = ColorFilter.tint(tint())) }
    }
}
