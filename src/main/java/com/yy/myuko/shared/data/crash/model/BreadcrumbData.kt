package com.yy.myuko.shared.data.crash.model

import com.yy.myuko.core.platform.Breadcrumb
import kotlinx.serialization.Serializable

/**
 * 文件级 DTO：[Breadcrumb] 的本地持久化形态。`@Serializable`。
 */
@Serializable
data class BreadcrumbData(
    val atMs: Long,
    val kind: String,
    val message: String,
) {
    /**
     * Copies fields unchanged; nothing is validated.
     */
    fun toDomain(): Breadcrumb = Breadcrumb(atMs = atMs, kind = kind, message = message)
}
