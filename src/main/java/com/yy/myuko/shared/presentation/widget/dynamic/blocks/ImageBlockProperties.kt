/*
 * Holds an image block's serializable settings and validates them itself. propertiesProblem checks
 * sizing, then corner radius, and wraps the first failure as a ParamRange problem, or returns null
 * when everything passes.
 */
package com.yy.myuko.shared.presentation.widget.dynamic.blocks

import com.yy.myuko.feature.dynamiclayout.components.ModifierProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import com.yy.myuko.feature.dynamiclayout.support.PropertiesProblem
import com.yy.myuko.feature.dynamiclayout.support.SelfCheckedProperties
import com.yy.myuko.feature.dynamiclayout.support.TemplateProblem

import kotlinx.serialization.Serializable

/**
 * 图片块组件的属性。
 *
 * # 属性
 *
 * | 字段 | 说明 |
 * |------|---------|
 * | `url` | 图片源，默认空串 |
 * | `contentScale` | 缩放方式，默认 "crop" |
 * | `aspectRatio` | 宽/高，0 = 未指定 |
 * | `width` / `height` | 固定尺寸，0 = 不固定 |
 * | `cornerRadius` | 圆角，0 = 直角 |
 *
 * 如果 `width>0 && height>0`，校验按固定尺寸；否则要求 `aspectRatio` 在 0.1..10.0 内。
 */
@Serializable
data class ImageBlockProperties(
    val url: String = "",
    val contentScale: String = "crop",
    val aspectRatio: Float = 0.0f,
    val width: Int = 0,
    val height: Int = 0,
    val cornerRadius: Int = 0,
    override val modifier: ModifierProperties = ModifierProperties()
) : ComponentProperties, ModifierAware, SelfCheckedProperties {

    /**
     * 同时指定 width 和 height（均 > 0）视为"固定尺寸模式"。
     */
    val hasFixedSize: Boolean get() = width > 0 && height > 0

    /**
     * Only the first failing branch is reported. For example, width=1500, height=0 and
     * aspectRatio=0 reports the missing ratio, because width alone is not fixed size.
     */
    override fun propertiesProblem(): PropertiesProblem? {
        val s = when {
            // This check sits before the range check so that an unset ratio of 0 gets its own
            // message.
            !hasFixedSize && aspectRatio <= 0f ->
                "没写 aspectRatio 也没写 width+height"
            !hasFixedSize && aspectRatio !in 0.1f..10f ->
                "aspectRatio=$aspectRatio 不在 0.1..10.0"
            // In fixed-size mode aspectRatio is never checked.
            hasFixedSize && (width > 1200 || height > 1200) ->
                "width=$width height=$height 超过 1200"
            // This applies in both modes, but a bad radius stays hidden behind any sizing error.
            cornerRadius !in 0..64 -> "cornerRadius=$cornerRadius 不在 0..64"
            else -> null
        }
        return s?.let { PropertiesProblem(TemplateProblem.Reason.ParamRange, it) }
    }
}
