package com.yy.myuko.feature.dynamiclayout.composition

import androidx.compose.runtime.Composable
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.rememberComponentRegistry
import com.yy.myuko.feature.dynamiclayout.DynamicLayout as RenderLayout

/**
 * Renders [component], a section node of a native component, with the components [registering]
 * adds over those in scope.
 */
@Composable
fun DynamicLayout(component: ComponentNode, registering: ComponentRegistry.() -> Unit) {
    RenderLayout(component = component, registry = rememberComponentRegistry(registering))
}
