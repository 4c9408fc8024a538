/*
 * A dynamic layout component for splash content. It decodes its properties from the current node's
 * JSON, and Render hands the work to SplashContentRender together with two registry lambdas, one
 * for each slot. The two factory functions build composable lambdas that render one slot of the
 * decoded properties. Each registers that slot's components and binds the config under a fixed key
 * ("newUserGuide" or "existingUser"), which the slot's nodes read.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.invoke
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.splash.SplashConfig
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject

/**
 * 开屏内容组件:按 "state" 绑定的开屏态,渲染新用户引导或老用户开屏两个槽位之一。
 */
class SplashContentComponent(
    override val type: ComponentType,
    override val category: ComponentCategory,
    override val descriptor: ComponentDescriptor?,
    private val newUserGuide: ComponentRegistry.() -> Unit,
    private val existingUser: ComponentRegistry.() -> Unit,
) : DynamicComponent<SplashContentProperties>() {
    /**
     * Exposes the serial shape of the properties to the layout framework.
     */
    override val propertiesDescriptor: SerialDescriptor? = SplashContentProperties.serializer().descriptor

    /**
     * The decoder's result is cast without a check; anything other than a SplashContentProperties
     * throws ClassCastException here.
     */
    override fun decodeProperties(properties: JsonObject): SplashContentProperties =
        SplashContentDecoder2()(properties) as SplashContentProperties

    override val properties: SplashContentProperties
        @Composable get() {
            val json = currentNode.properties
            // remember keyed on the JSON object decodes again only when the node's properties
            // change by equality, not on every recomposition.
            return remember(json) { decodeProperties(json) }
        }

    @Composable
    override fun Render() {
        // Builds a SplashContentRender from this component and both slot registries, then invokes
        // it within this composition.
        SplashContentRender(this, newUserGuide, existingUser)()
    }
}

/** 新用户引导槽:以 "newUserGuide" 绑定引导配置渲染该槽的节点。 */
// A function, not a class implementing the composable function type: the Compose compiler gives such a
// class no bridge for the type's erased invoke, so calling it through the type fails at run time.
fun SplashContentNewUserGuide(
    outer: SplashContentComponent,
    content: ComponentRegistry.() -> Unit,
): @Composable (SplashConfig.NewUserGuide) -> Unit = { newUserGuide ->
    outer.properties.newUserGuide(registering = content, binding = { set("newUserGuide", newUserGuide) })
}

/** 老用户开屏槽:以 "existingUser" 绑定开屏配置渲染该槽的节点。 */
fun SplashContentExistingUser(
    outer: SplashContentComponent,
    content: ComponentRegistry.() -> Unit,
): @Composable (SplashConfig.ExistingUserSplash) -> Unit = { existingUser ->
    outer.properties.existingUser(registering = content, binding = { set("existingUser", existingUser) })
}
