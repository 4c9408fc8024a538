package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.component.koin.KoinPropInstance
import kotlinx.serialization.Serializable

/** `mmtls.*` —— mmtls 相关配置:总开关、库名,以及 frame 级诊断开关(frameEnabled + frameOps)。
 *
 *  `frameEnabled` 默认 `false`;`frameOps` 默认仅含 `resolve.exchange`。 */
@Serializable
@KoinPropInstance(namedInstances = false, preKey = "mmtls")
data class MmtlsLoopbackProperties(
    val enabled: Boolean = true,
    val libName: String = "garlenex",
    val frameEnabled: Boolean = false,
    val frameOps: List<String> = listOf("resolve.exchange"),
)
