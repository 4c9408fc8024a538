package com.yy.myuko.api.heartbeat

import kotlinx.serialization.Serializable

/** The ABI fingerprint a heartbeat carries once: the primary ABI and whether the process is 64-bit. */
@Serializable
data class HeartbeatAbi(val abi: String, val is64Bit: Boolean)
