/*
 * Serializable properties for a home scaffold component node, holding child ComponentNode trees
 * for a background box, a header, a string-keyed contents map and one default content.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates its serializer, so it can be decoded from layout data as a
 * ComponentProperties.
 */
@Serializable
data class HomeScaffoldProperties(
    val backgroundBox: ComponentNode,
    val header: ComponentNode,
    val contents: Map<String, ComponentNode>,
    val defaultContent: ComponentNode,
) : ComponentProperties
