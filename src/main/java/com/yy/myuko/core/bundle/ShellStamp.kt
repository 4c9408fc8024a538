package com.yy.myuko.core.bundle

/** Shell identity: version code, host API, native ABI and the supported ABIs; see [key]. */
data class ShellStamp(
    val versionCode: Long,
    val hostApi: String,
    val nativeAbi: Int,
    val abis: List<String>,
)
