/*
 * Registers a dynamic-layout leaf component for the new-user guide and supplies a builder for its
 * node. The builder serializes the two child nodes into a JSON properties object. At render time,
 * the registered factory reads those properties back and pulls the "newUserGuide" value from the
 * bound value states. It passes that value, two rendered slots and an event callback to the
 * SplashNewUserGuide composable, so a flow must be bound under that key before the component
 * renders.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.invoke
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.splash.SplashConfig
import com.yy.myuko.shared.presentation.screen.splash.SplashEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The registration and the builder share this delegated type, so nodes built below resolve to the
 * factory registered above.
 */
val ComponentTypes.SplashNewUserGuide: ComponentType by componentType()

/**
 * New user onboarding guide screen
 */
fun ComponentRegistry.SplashNewUserGuide(
    pagerSlider: ComponentRegistry.() -> Unit = {},
    button: ComponentRegistry.() -> Unit = {}
) {
    // Register the component type
    +buildDynamicComponent<SplashNewUserGuideProperties>(
        ComponentTypes.SplashNewUserGuide,
        ComponentCategory.Leaf,
        ComponentDescriptor(
            name = "SplashNewUserGuide",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(SplashEvent::class)
        )
    ) {
        // Events raised by the screen leave through this router rather than being handled inside
        // the component.
        val router = LocalEventRouter.current
        // A node without an id dispatches its events under an empty-string key.
        val key = LocalComponentNode.current.id ?: ""
        val scope = LocalBindsValue.current
        // Component parameters key: newUserGuide, type: SplashConfig.NewUserGuide
        val newUserGuideFlow = remember("newUserGuide") {
            // A missing entry gives null and fails with the error below; an entry that is present
            // but not a MutableStateFlow throws on the cast instead.
            scope.valueStates["newUserGuide"] as MutableStateFlow<*>?
        } ?: error("No value found for key: newUserGuide")
        // Collecting the flow as state makes each new emission recompose this factory.
        val newUserGuideState = newUserGuideFlow.collectAsState()
        // The derived state reads the collected value, so the screen receives whatever the flow
        // last emitted.
        val derivedStateOfNewUserGuide = remember("newUserGuide") { derivedStateOf { newUserGuideState.value } }

        // Event handler
        val onSplashEvent: (SplashEvent) -> Unit = remember(router, key) {
            { event: SplashEvent -> router.dispatch(key, event) }
        }
        // The current value must be non-null and a SplashConfig.NewUserGuide, otherwise rendering
        // throws. Each slot renders its child node from properties using the matching lambda
        // passed to the registry function.
        SplashNewUserGuide(
            newUserGuide = derivedStateOfNewUserGuide.value!! as SplashConfig.NewUserGuide,
            pagerSlider = { modifier -> RenderSlot(properties.pagerSlider, modifier, pagerSlider) },
            button = { modifier -> RenderSlot(properties.button, modifier, button) },
            onSplashEvent = onSplashEvent
        )
    }
}

/**
 * New user onboarding guide screen
 */
internal fun ComponentBuilder.SplashNewUserGuide(
    key: String? = null,
    pagerSlider: ComponentNode,
    button: ComponentNode,
    content: ComponentSpace.() -> Unit = {}
) = ComponentNode(
    key,
    ComponentTypes.SplashNewUserGuide.type,
    strJsonParser.encodeToJsonElement(
        SplashNewUserGuideProperties(
            pagerSlider = pagerSlider,
            button = button
        )
    ) as? JsonObject ?: JsonObject(emptyMap()),
    ComponentSpace().apply(content).build()
)

/** Draws a slot's node with the registry the slot's lambda fills. */
@Composable
private fun RenderSlot(node: ComponentNode, modifier: Modifier, registering: ComponentRegistry.() -> Unit) {
    node(modifier = modifier, registering = registering)
}
