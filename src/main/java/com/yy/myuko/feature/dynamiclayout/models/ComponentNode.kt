package com.yy.myuko.feature.dynamiclayout.models

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 动态容器节点，描述一个可渲染的组件节点，由type区分业务组件，properties配置业务影响参数
 * @property id 节点id，可为空，为空，表示无需特定关联该节点
 * @property type 节点type
 * @property properties 节点属性
 * @property children 节点子节点
 */
@Serializable
@Stable
data class ComponentNode(
    val id: String? = null,
    val type: String,
    val properties: JsonObject = JsonObject(mapOf()),
    val children: List<ComponentNode> = emptyList(),
)
