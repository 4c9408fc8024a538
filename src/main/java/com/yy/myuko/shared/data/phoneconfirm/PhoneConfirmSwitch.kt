package com.yy.myuko.shared.data.phoneconfirm

import com.yy.myuko.shared.data.config.api.ClientConfigApi

/**
 * Whether phone confirmations are asked for at cold launch: they are the phone's side of the PC
 * QR login, so they are on when the cached client config speaks a QR login version (> 0).
 */
class PhoneConfirmSwitch(private val clientConfigApi: ClientConfigApi? = null) {
    fun isEnabled(): Boolean =
        (clientConfigApi?.resolveCachedOrNull()?.get("qr_login_version")?.trim()?.toIntOrNull() ?: 0) > 0
}
