/*
 * Defines one shared lenient Json setup that skips unknown keys, coerces bad input values and
 * encodes defaults, and lets components read their current node.
 */
@file:JvmName("DynamicComponentKt")

package com.yy.myuko.feature.dynamiclayout.models

import androidx.compose.runtime.Composable

import com.yy.myuko.feature.dynamiclayout.RenderChildren as renderNodeChildren
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.rememberComponentRegistry

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/**
 * 全局Json变量
 */
@OptIn(ExperimentalSerializationApi::class)
val propertiesJson = Json {
    // 忽略未知字段
    ignoreUnknownKeys = true
    // 是否宽松模式解析
    isLenient = true
    // 是否宽松输入的类型
    coerceInputValues = true
    // 是否编码默认值
    encodeDefaults = true
}

/**
 * 获得已解析的JSON节点
 */
val DynamicComponent<*>.currentNode: ComponentNode
    /**
     * Readable only inside composition; returns the node supplied by the nearest
     * LocalComponentNode provider.
     */
    @Composable get() = LocalComponentNode.current

/** The function form of [currentNode], as components written against the Java view call it. */
@Composable
@JvmName("currentNodeOf")
fun DynamicComponent<*>.getCurrentNode(): ComponentNode = LocalComponentNode.current

/** The properties of the node being rendered, read as [P]. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <P : ComponentProperties> DynamicComponent<*>.getProperties(): P = properties as P

/**
 * Renders the current node's children with the components [registering] adds, as [DynamicComponent.RenderChild]
 * does for one child node.
 */
@Composable
fun DynamicComponent<*>.RenderChildren(registering: (ComponentRegistry.() -> Unit)? = null) {
    renderNodeChildren(registry = rememberComponentRegistry(registering ?: {}))
}
