package com.yy.myuko.feature.riskcollector

import com.yy.myuko.feature.devicefingerprint.DeviceContext

/** What each risk cycle is stamped with: the security app id, a fresh client nonce and the device context (null when unknown). */
interface RiskContextProvider {
    fun appId(): String

    fun nonce(): String

    fun deviceContext(): DeviceContext?
}
