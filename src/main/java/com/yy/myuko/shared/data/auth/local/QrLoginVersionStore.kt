/*
 * Keeps a single Int in the "qr_login" settings. read returns null until save has run once.
 */
package com.yy.myuko.shared.data.auth.local

import com.russhwolf.settings.Settings

/** 上次取到的扫码登录协议版本，供启动时先用。 */
class QrLoginVersionStore(settingsFactory: Settings.Factory) {
    private val settings = settingsFactory.create("qr_login")

    fun read(): Int? = settings.getIntOrNull(KEY_VERSION)

    fun save(version: Int) {
        settings.putInt(KEY_VERSION, version)
    }

    private companion object {
        const val KEY_VERSION = "qrLoginVersion"
    }
}
