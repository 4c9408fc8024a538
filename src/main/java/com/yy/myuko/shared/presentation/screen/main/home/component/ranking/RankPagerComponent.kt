/*
 * Defines the RankPager dynamic-layout component and the registry builder that creates it. The
 * builder wraps its arguments in a RankPagerComponent with a leaf descriptor that lists the tab
 * and pager event classes. The component decodes its node's JSON properties into
 * RankPagerProperties. It hands rendering to RankPagerRender together with the initial page and
 * the tabs and item registry blocks.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

val ComponentTypes.RankPager by componentType()

class RankPagerComponent(
    override val type: ComponentType,
    override val category: ComponentCategory,
    override val descriptor: ComponentDescriptor,
    private val initialPage: Int,
    private val tabs: ComponentRegistry.() -> Unit,
    private val item: ComponentRegistry.() -> Unit
) : DynamicComponent<ComponentProperties>() {
    // Points the schema at RankPagerProperties, the same type that decodeProperties produces.
    override val propertiesDescriptor: SerialDescriptor? get() = RankPagerProperties.serializer().descriptor

    /** Decodes into [RankPagerProperties]: the tabs node and the item node. */
    override fun decodeProperties(properties: JsonObject): ComponentProperties =
        RankPagerPropertiesDecoder2().invoke(properties)

    // Decoding is remembered against the node's JSON object, so it runs again only when that
    // object changes and not on every recomposition.
    override val properties: ComponentProperties
        @Composable get() {
            val json = currentNode.properties
            return remember(json) { decodeProperties(json) }
        }

    @Composable
    override fun Render() {
        val owner = this
        // A new RankPagerRender is built on each composition and invoked at once. It holds only
        // these arguments.
        RankPagerRender(owner, initialPage, tabs, item).invoke()
    }
}

/**
 * Adds a RankPager to the receiving registry through its unary plus. The tabs and item blocks
 * default to empty lambdas.
 */
fun ComponentRegistry.RankPager(
    initialPage: Int,
    tabs: ComponentRegistry.() -> Unit = {},
    item: ComponentRegistry.() -> Unit = {}
) {
    +RankPagerComponent(
        type = ComponentTypes.RankPager,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            name = "RankPager",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(
                RankTabsEvent::class,
                RankPagerEvent::class,
            )
        ),
        initialPage = initialPage,
        tabs = tabs,
        item = item
    )
}
