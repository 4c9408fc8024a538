/*
 * Derives a HomeImmersiveLayout from a Dynamic Layout tree, and maps layout and scroll offset to
 * page insets and header scrim values. homeImmersiveLayoutOf finds the first visible HomeScaffold
 * node. It collects the banner types whose style overlays the header, then searches each contents
 * entry and the defaultContent JSON for one of them, skipping condition branches that are not
 * visible in the context.
 */
@file:JvmName("HomeImmersiveLayoutKt")

package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.dynamiclayout.condition.ConditionContext
import com.yy.myuko.feature.dynamiclayout.condition.isVisibleIn
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerStyles
import com.yy.myuko.shared.presentation.screen.main.home.homePageComponentRegistry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal val LocalHomeImmersiveLayout: ProvidableCompositionLocal<HomeImmersiveLayout> =
    staticCompositionLocalOf { HomeImmersiveLayout.None }

val LocalHomeImmersiveScaffold: ProvidableCompositionLocal<HomeImmersiveScaffoldState?> =
    staticCompositionLocalOf { null }

val HomeImmersiveHeaderFadeRange: Dp = 48.dp

/**
 * Depth-first search. An invisible node prunes its whole subtree, so a scaffold under a hidden
 * branch is never found.
 */
private fun findScaffold(node: ComponentNode, context: ConditionContext?): ComponentNode? {
    if (!node.isVisibleIn(context)) return null
    if (node.type == ComponentTypes.HomeScaffold.type) return node
    for (child in node.children) {
        findScaffold(child, context)?.let { return it }
    }
    return null
}

/**
 * 从首页 Dynamic Layout 树派生沉浸式布局；条件分支按 [context] 求值。
 */
internal fun homeImmersiveLayoutOf(
    root: ComponentNode,
    registry: ComponentRegistry = homePageComponentRegistry,
    context: ConditionContext? = null,
): HomeImmersiveLayout {
    val scaffold = findScaffold(root, context) ?: return HomeImmersiveLayout.None
    val immersiveTypes = headerOverlayBannerTypes(registry)
    // If contents is missing or not an object, contentKeys stays empty and every category follows
    // defaultImmersive.
    val contents = scaffold.properties["contents"] as? JsonObject
    val immersiveContentKeys = contents
        ?.filterValues { it.containsComponentType(immersiveTypes, context) }
        ?.keys
        .orEmpty()
    val defaultImmersive = scaffold.properties["defaultContent"]
        ?.containsComponentType(immersiveTypes, context)
        ?: false
    // When nothing is immersive, the result collapses to None, whose enabled is false.
    if (immersiveContentKeys.isEmpty() && !defaultImmersive) return HomeImmersiveLayout.None
    return HomeImmersiveLayout(
        contentKeys = contents?.keys.orEmpty(),
        immersiveContentKeys = immersiveContentKeys,
        defaultImmersive = defaultImmersive,
    )
}

/** Scaffold props 里的页面内容标记处于可见条件分支时才参与沉浸式铺底。 */
private fun JsonElement.containsComponentType(
    componentTypes: Set<String>,
    context: ConditionContext?,
): Boolean = when (this) {
    is JsonObject -> {
        // Only a string type counts. An object with a missing or non-string type is treated as a
        // container and searched through its values.
        val type = (this["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        when {
            // A typed object whose condition fails hides its whole subtree, even when a nested
            // child has an immersive type.
            type != null && !jsonNodeVisibleIn(type, context) -> false
            type != null && type in componentTypes -> true
            else -> values.any { it.containsComponentType(componentTypes, context) }
        }
    }
    is JsonArray -> any { it.containsComponentType(componentTypes, context) }
    else -> false
}

private fun JsonObject.jsonNodeVisibleIn(type: String, context: ConditionContext?): Boolean {
    // An object without a properties object has no condition to check and counts as visible.
    val properties = this["properties"] as? JsonObject ?: return true
    val id = (this["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    return ComponentNode(id, type, properties).isVisibleIn(context)
}

/** 头部是否仍浮在图片上方。 */
internal fun homeImmersiveHeaderOnImage(
    enabled: Boolean,
    headerScrollOffsetPx: Float?,
    progress: Float,
): Boolean = enabled && headerScrollOffsetPx != null && progress < 0.5f

/** 头部 scrim 透明度；偏移未知时为 1。 */
internal fun homeImmersiveHeaderScrimAlpha(
    enabled: Boolean,
    headerScrollOffsetPx: Float?,
    compactCollapseThresholdPx: Float,
    expandedFadeRangePx: Float,
): Float {
    if (!enabled) return 0f
    val offset = headerScrollOffsetPx ?: return 1f
    // With no fade range, the scrim switches hard at the threshold instead of dividing by zero.
    if (expandedFadeRangePx <= 0f) {
        return if (offset > compactCollapseThresholdPx) 0f else 1f
    }
    // Alpha falls linearly from 1 at the threshold to 0 at threshold plus range. For example,
    // threshold 100, range 50 and offset 125 give (150 - 125) / 50 = 0.5.
    return ((compactCollapseThresholdPx + expandedFadeRangePx - offset) / expandedFadeRangePx)
        .coerceIn(0f, 1f)
}

/** 两个偏移是否处于同一头部折叠区段。 */
internal fun sameHeaderBand(
    first: Float,
    second: Float,
    compactCollapseThresholdPx: Float,
    expandedFadeRangePx: Float,
): Boolean {
    if (expandedFadeRangePx <= 0f) {
        return (first > compactCollapseThresholdPx) == (second > compactCollapseThresholdPx)
    }
    // Offsets strictly inside the fade range match neither band. With threshold 100 and range 50,
    // the offsets 110 and 120 give false.
    val expandedStart = compactCollapseThresholdPx + expandedFadeRangePx
    return (first >= expandedStart && second >= expandedStart) ||
        (first <= compactCollapseThresholdPx && second <= compactCollapseThresholdPx)
}

/**
 * The set keeps registry order.
 */
internal fun headerOverlayBannerTypes(registry: ComponentRegistry): Set<String> =
    registry.bannerStyles()
        .filter { it.overlayHeader }
        .mapTo(linkedSetOf()) { it.componentType }

/** 首页品类页面采用的沉浸式 inset。 */
internal fun homeImmersivePageInsets(
    layout: HomeImmersiveLayout,
    categoryId: String?,
    shouldUseOverlay: Boolean,
    spacing: Dp,
): HomeImmersivePageInsets = when {
    !layout.enabled -> HomeImmersivePageInsets.Zero
    // The spacing goes to the overlay only for a known, immersive category when the caller allows
    // overlay. Otherwise it goes to the content.
    categoryId != null && shouldUseOverlay && layout.isImmersive(categoryId) ->
        HomeImmersivePageInsets(content = 0.dp, overlay = spacing)
    else -> HomeImmersivePageInsets(content = spacing, overlay = 0.dp)
}
