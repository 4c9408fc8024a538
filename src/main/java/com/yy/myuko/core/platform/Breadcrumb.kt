package com.yy.myuko.core.platform

/**
 * 面包屑(崩溃前现场)。[atMs] 仅与崩溃时刻做相对比较。
 * [kind]: "engine" | "page" | "play" | "life"(前台/后台转换) | "tag"(会话级环境常量)。
 */
data class Breadcrumb(
    val atMs: Long,
    val kind: String,
    val message: String,
)
