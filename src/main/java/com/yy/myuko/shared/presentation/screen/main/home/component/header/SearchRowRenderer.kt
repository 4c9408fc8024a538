/*
 * Provides the dynamic component behind SearchRow. SearchRowRenderer keeps the icon and tailer
 * registration lambdas and hands all property work to a plain component built with the same type,
 * category and descriptor. Render builds a SearchRowContent from itself and those lambdas, and
 * that content reads properties back from this renderer.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject

import androidx.compose.runtime.Composable
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

class SearchRowRenderer(
    component: ComponentType,
    category: ComponentCategory,
    descriptor: ComponentDescriptor,
    private val icon: ComponentRegistry.() -> Unit,
    private val tailer: ComponentRegistry.() -> Unit
) : DynamicComponent<SearchRowProperties>() {
    // Decoding and the properties read are those of a plain component of this type.
    private val plain = buildDynamicComponent<SearchRowProperties>(component, category, descriptor) {}
    override val type: ComponentType = component
    override val category: ComponentCategory = category
    override val descriptor: ComponentDescriptor? = descriptor
    override val propertiesDescriptor: SerialDescriptor? = plain.propertiesDescriptor

    override fun decodeProperties(properties: JsonObject): SearchRowProperties = plain.decodeProperties(properties)

    override val properties: SearchRowProperties
        /**
         * The getter is composable and only forwards to the plain component, so properties can be
         * read only during composition.
         */
        @Composable get() = plain.properties

    @Composable
    override fun Render() {
        // A new SearchRowContent is made on every Render call, and it holds no state of its own.
        SearchRowContent(
            outer= this@SearchRowRenderer,
            icon = icon,
            tailer = tailer,

        )()
    }

}
