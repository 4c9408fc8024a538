/*
 * Deletes a named shared-preferences file through the Context, and reports success only when its
 * XML file under the app data directory no longer exists afterwards.
 */
package com.yy.myuko.feature.deviceinfo

import android.content.Context
import java.io.File

internal class AndroidContextLegacyPreferencesCleaner(
    private val context: Context,
) : LegacyPreferencesCleaner {

    override fun delete(name: String): Boolean {
        val file = File(context.applicationInfo.dataDir, "shared_prefs/$name.xml")
        if (!file.exists()) return true
        val deleted = context.deleteSharedPreferences(name)
        if (!deleted && file.exists()) return false
        // Success is judged by the file being gone, not by the return value of
        // deleteSharedPreferences.
        return !file.exists()
    }
}
