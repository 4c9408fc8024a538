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

    /** The download library's leftover media snapshots have all been written into the media library. */
    fun isMediaLibraryBackfillDone(): Boolean = settings.getBoolean(KEY_MEDIA_BACKFILL_DONE, false)

    fun markMediaLibraryBackfillDone() {
        settings.putBoolean(KEY_MEDIA_BACKFILL_DONE, true)
    }

    /** The old app's downloads have been moved into the download library. */
    fun isLegacyImportDone(): Boolean = settings.getBoolean(KEY_LEGACY_IMPORT_DONE, false)

    fun markLegacyImportDone() {
        settings.putBoolean(KEY_LEGACY_IMPORT_DONE, true)
    }

    /** The download notification permission has been asked for once. */
    val isDownloadNotificationPermissionAsked: Boolean
        get() = settings.getBoolean(KEY_DOWNLOAD_NOTIFICATION_ASKED, false)

    fun markDownloadNotificationPermissionAsked() {
        settings.putBoolean(KEY_DOWNLOAD_NOTIFICATION_ASKED, true)
    }

    /** The cast notification permission has been asked for once. */
    fun isCastNotificationPermissionAsked(): Boolean = settings.getBoolean(KEY_CAST_NOTIFICATION_ASKED, false)

    fun markCastNotificationPermissionAsked() {
        settings.putBoolean(KEY_CAST_NOTIFICATION_ASKED, true)
    }

    /** When the media snapshots were last collected; 0 before the first run. */
    fun lastMediaSnapshotGcAtMs(): Long = settings.getLong(KEY_MEDIA_GC_AT, 0L)

    fun setLastMediaSnapshotGcAtMs(value: Long) {
        settings.putLong(KEY_MEDIA_GC_AT, value)
    }

    /** The server-degraded reporter's stored state (JSON), or null before the first write. */
    fun getServerDegradedReportLog(): String? = settings.getStringOrNull(KEY_SERVER_DEGRADED_REPORT_LOG)

    fun putServerDegradedReportLog(value: String) {
        settings.putString(KEY_SERVER_DEGRADED_REPORT_LOG, value)
    }

    /** The compress reporter's stored state (JSON), or null before the first write. */
    fun getCompressReportLog(): String? = settings.getStringOrNull(KEY_COMPRESS_REPORT_LOG)

    fun putCompressReportLog(value: String) {
        settings.putString(KEY_COMPRESS_REPORT_LOG, value)
    }

    private companion object {
        const val KEY_SERVER_DEGRADED_REPORT_LOG = "serverDegradedReportLog"
        const val KEY_COMPRESS_REPORT_LOG = "compressReportLog"
        const val KEY_MEDIA_GC_AT = "mediaSnapshotGcAtMs"
        const val KEY_BIND_EMAIL_DISMISSED = "bindEmailAutoPromptDismissed_"
        const val KEY_MEDIA_BACKFILL_DONE = "mediaLibraryBackfillDone"
        const val KEY_LEGACY_IMPORT_DONE = "legacyImportDone"
        const val KEY_DOWNLOAD_NOTIFICATION_ASKED = "downloadNotificationPermissionAsked"
        const val KEY_CAST_NOTIFICATION_ASKED = "castNotificationPermissionAsked"
    }
}
