/*
 * Renders the auth scaffold as a dynamic-layout component. Its properties are decoded from the
 * node's JSON through one cache owned by the instance. Render then publishes them through
 * LocalProperties. The four section factories build composable lambdas that read owner.properties
 * only when invoked, pick their section node from it, and draw that node with DynamicLayout and a
 * registry built from that section's own registering block. The two handler classes forward the
 * scaffold's UI events and actions to the EventRouter under the node's id.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.rememberComponentRegistry
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject

/**
 * The AuthScaffold leaf: decodes [AuthScaffoldProperties] from the node and renders
 * [AuthScaffoldRenderContent], each section node with the components its registering block adds.
 */
internal class AuthScaffoldRender(
    override val type: ComponentType,
    override val category: ComponentCategory,
    override val descriptor: ComponentDescriptor?,
    backgroundBox: ComponentRegistry.() -> Unit,
    icon: ComponentRegistry.() -> Unit,
    loginSection: ComponentRegistry.() -> Unit,
    registerSection: ComponentRegistry.() -> Unit,
) : DynamicComponent<AuthScaffoldProperties>() {
    /**
     * Both decode paths hand their JSON and a decoder to this one cache through getOrParse:
     * decodeProperties outside composition, and the composable getter inside it.
     */
    private val propertiesCache = ParsedPropertiesCache<AuthScaffoldProperties>()
    /**
     * Built once per instance with this render as its owner, so the sections it draws can read
     * properties back from it.
     */
    private val content = AuthScaffoldRenderContent(this, backgroundBox, icon, loginSection, registerSection)

    /**
     * Taken from the generated serializer, so it describes the same shape the decoders read.
     */
    override val propertiesDescriptor: SerialDescriptor = AuthScaffoldProperties.serializer().descriptor

    /**
     * This is the non-composable path. The decoder's result is cast, so anything other than
     * AuthScaffoldProperties ends in a ClassCastException.
     */
    override fun decodeProperties(properties: JsonObject): AuthScaffoldProperties =
        propertiesCache.getOrParse(properties) { AuthScaffoldRenderDecoder2().invoke(it) as AuthScaffoldProperties }

    override val properties: AuthScaffoldProperties
        /**
         * The lookup order matters. An enclosing LocalProperties value of this type wins. Inside
         * Render, that is the value just provided, so every section sees one instance. Only when
         * there is none is the node's JSON decoded.
         */
        @Composable get() {
            (LocalProperties.current as? AuthScaffoldProperties)?.let { return it }
            val json = currentNode.properties
            // Keyed by the JSON object, so recompositions with an equal JSON reuse the decoded
            // value. Only a changed node triggers another getOrParse.
            return remember(json) {
                propertiesCache.getOrParse(json) { AuthScaffoldRenderDecoder3().invoke(it) as AuthScaffoldProperties }
            }
        }

    @Composable
    override fun Render() {
        CompositionLocalProvider(LocalProperties provides properties) {
            content()
        }
    }
}

/**
 * Renders one section node of the scaffold's properties with the section's own components added. The sections
 * below are lambdas: the scaffold invokes them as composable function values, which a class cannot implement.
 */
@Composable
private fun AuthScaffoldSection(node: ComponentNode, registering: ComponentRegistry.() -> Unit) {
    // The registry comes from the section's own block, so each section resolves its components
    // against what that block registers.
    DynamicLayout(component = node, registry = rememberComponentRegistry(registering))
}

/**
 * The lambda reads owner.properties when composed, not when created, so a section follows later
 * property changes of its owner.
 */
internal fun AuthScaffoldBackgroundBox(
    owner: AuthScaffoldRender,
    registering: ComponentRegistry.() -> Unit,
): @Composable () -> Unit = { AuthScaffoldSection(owner.properties.backgroundBox, registering) }

/**
 * Same as the background box, for the icon node.
 */
internal fun AuthScaffoldIcon(
    owner: AuthScaffoldRender,
    registering: ComponentRegistry.() -> Unit,
): @Composable () -> Unit = { AuthScaffoldSection(owner.properties.icon, registering) }

/**
 * Same pattern, for the login section node.
 */
internal fun AuthScaffoldLoginSection(
    owner: AuthScaffoldRender,
    registering: ComponentRegistry.() -> Unit,
): @Composable () -> Unit = { AuthScaffoldSection(owner.properties.loginSection, registering) }

/**
 * Same pattern, for the register section node.
 */
internal fun AuthScaffoldRegisterSection(
    owner: AuthScaffoldRender,
    registering: ComponentRegistry.() -> Unit,
): @Composable () -> Unit = { AuthScaffoldSection(owner.properties.registerSection, registering) }

/** Sends the scaffold's UI events to the router under the node's id. */
internal class AuthScaffoldEventHandler(
    private val eventRouter: EventRouter,
    private val nodeId: String,
) : (AuthUiEvent) -> Unit {
    override fun invoke(event: AuthUiEvent) {
        // Each event is routed under the id fixed at construction. Two handlers with the same id
        // therefore feed the same target.
        eventRouter.dispatch(nodeId, event)
    }
}

/** Sends the scaffold's actions to the router under the node's id; the screen hands them to the view model. */
internal class AuthScaffoldRouteHandler(
    private val eventRouter: EventRouter,
    private val nodeId: String,
) : (AuthAction) -> Unit {
    override fun invoke(action: AuthAction) {
        // Actions use the same router and id as the events, with no transformation on the way.
        eventRouter.dispatch(nodeId, action)
    }
}
