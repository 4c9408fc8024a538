package com.yy.myuko.shared.data.app.local

import com.russhwolf.settings.Settings

/** App-wide flags kept on the device, per account where a user id is given. */
class AppSettings(settingsFactory: Settings.Factory) {
    private val settings = settingsFactory.create("app_settings")

    /** The user asked never to be prompted automatically to bind an email. */
    fun isBindEmailAutoPromptDismissed(userId: String): Boolean =
        settings.getBoolean(KEY_BIND_EMAIL_DISMISSED + userId, false)

    fun dismissBindEmailAutoPromptPermanently(userId: String) {
        settings.putBoolean(KEY_BIND_EMAIL_DISMISSED + userId, true)
    }

    private companion object {
        const val KEY_BIND_EMAIL_DISMISSED = "bindEmailAutoPromptDismissed_"
    }
}
