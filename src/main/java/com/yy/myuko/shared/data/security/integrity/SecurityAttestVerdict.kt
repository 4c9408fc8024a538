package com.yy.myuko.shared.data.security.integrity

import kotlinx.serialization.Serializable

/**
 * 启动安全判定：[action]（如 guide_official）、建议前往的官方地址与抑制秒数。缺省键取默认值。
 */
@Serializable
data class SecurityAttestVerdict(
    val action: String = "",
    val officialUrl: String = "",
    val ttlSec: Int = 0,
)
