package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

/**
 * 认证页动态骨架配置。
 */
@Serializable
data class AuthScaffoldProperties(
    val backgroundBox: ComponentNode,
    val icon: ComponentNode,
    val loginSection: ComponentNode,
    val registerSection: ComponentNode,
) : ComponentProperties
