package com.yy.myuko.shared.data.device

import android.os.Build
import android.os.Process
import com.yy.myuko.api.heartbeat.HeartbeatAbi
import com.yy.myuko.api.heartbeat.HeartbeatAbiOnce
import com.yy.myuko.shared.data.config.api.ClientConfigApi

/** 心跳一次性 ABI 指纹，由客户端配置的 `heartbeat.abi` 开关（"true" 为开）；没有配置接口时为关。 */
fun heartbeatAbiOnce(clientConfigApi: ClientConfigApi?): HeartbeatAbiOnce = HeartbeatAbiOnce(
    enabled = { clientConfigApi?.fetchConfig()?.get("heartbeat.abi")?.trim().equals("true", ignoreCase = true) },
    probe = { HeartbeatAbi(abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(), is64Bit = Process.is64Bit()) },
)
