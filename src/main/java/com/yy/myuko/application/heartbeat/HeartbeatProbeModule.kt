package com.yy.myuko.application.heartbeat

import android.os.Build
import android.os.Process
import com.yy.myuko.api.heartbeat.HeartbeatAbi
import com.yy.myuko.api.heartbeat.HeartbeatAbiOnce
import org.koin.dsl.module

/**
 * The heartbeat's probe parts that the API auto-configuration takes when present: the one-time ABI
 * fingerprint, switched by the boot property `heartbeat.abi` (off unless "true").
 */
val heartbeatProbeModule = module {
    single {
        val koin = getKoin()
        HeartbeatAbiOnce(
            enabled = { koin.getProperty<Any>("heartbeat.abi")?.toString()?.trim()?.equals("true", ignoreCase = true) == true },
            probe = { HeartbeatAbi(abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(), is64Bit = Process.is64Bit()) },
        )
    }
}
