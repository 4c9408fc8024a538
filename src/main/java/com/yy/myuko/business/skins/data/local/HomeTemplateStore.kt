package com.yy.myuko.business.skins.data.local

/**
 * The home template the server sent, with its version and the client fingerprint it was accepted
 * for. A template stored for another client build is not restored.
 */
internal class HomeTemplateStore(
    private val settings: SkinsSettings,
    private val acceptor: HomeTemplateAcceptor?,
    private val fingerprint: () -> String?,
) {
    fun restore(): String? {
        val template = settings.getString(TEMPLATE) ?: return null
        return template.takeIf { settings.getString(FINGERPRINT) == fingerprint().orEmpty() }
    }

    /** Stale when the server's template version differs from the stored one or none is stored. */
    fun isStale(serverTemplateVersion: Int?): Boolean {
        if (serverTemplateVersion == null) return false
        return settings.getString(TEMPLATE) == null ||
            settings.getString(VERSION)?.toIntOrNull() != serverTemplateVersion
    }

    /**
     * The template to use after a config bundle: [current] when [notModified] or the received one
     * is blank or not accepted; otherwise the received one, stored with its version.
     */
    fun apply(current: String?, received: String, receivedVersion: Int, notModified: Boolean, serverTemplateVersion: Int?): String? {
        if (notModified || received.isBlank()) return current
        if (acceptor != null && !acceptor.accepts(received)) return current
        settings.putString(TEMPLATE, received)
        settings.putString(VERSION, (serverTemplateVersion ?: receivedVersion).toString())
        settings.putString(FINGERPRINT, fingerprint().orEmpty())
        return received
    }

    private companion object {
        const val TEMPLATE = "home_template"
        const val VERSION = "home_template_version"
        const val FINGERPRINT = "home_template_fingerprint"
    }
}
