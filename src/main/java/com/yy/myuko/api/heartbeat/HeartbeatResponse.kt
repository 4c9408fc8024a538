package com.yy.myuko.api.heartbeat

/**
 * 心跳响应：服务端当前的加密密钥版本 [encryptKeyVersion] 与配置版本 [configVersion]（可为 null），
 * 交给 [com.yy.myuko.api.secure.bootstrap.BootstrapManager.reBootstrapIfStale] 比对。
 */
data class HeartbeatResponse(
    val encryptKeyVersion: Int,
    val configVersion: Long? = null,
)
