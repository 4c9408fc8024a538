package com.yy.myuko.feature.scriptpopup.h5

/** 单个导航参数声明。[name] 与 `params` JSON 的 key 一致。 */
data class AppPageParam(
    val name: String,
    val type: AppPageParamType,
    val required: Boolean = true,
)
