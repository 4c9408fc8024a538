package com.yy.myuko.feature.dynamiclayout.composer

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties

/**
 * 获取 Properties 类型信息
 */
@JvmInline
value class ComponentType(
    val type: String,
)
