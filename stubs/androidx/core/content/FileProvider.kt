// Stand-in for androidx.core.content.FileProvider (androidx.core:core, Android only): the manifest's
// provider; gives a content:// URI for a file under a files-path or cache-path root of the provider's paths meta-data, and
// refuses (IllegalArgumentException) an authority the manifest does not declare, as the real class does.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * These answer null or 0 here; the androidx class returns name and size columns and a MIME
     * type by extension, deletes the file, and throws on insert and update.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val paths = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val path = file.canonicalPath
            var best: Pair<String, String>? = null
            while (paths.next() != XmlPullParser.END_DOCUMENT) {
                if (paths.eventType != XmlPullParser.START_TAG) continue
                val base = when (paths.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                val root = File(base, paths.getAttributeValue(null, "path").orEmpty()).canonicalPath
                if ((path == root || path.startsWith("$root/")) && root.length > (best?.second?.length ?: -1)) {
                    best = paths.getAttributeValue(null, "name") to root
                }
            }
            val (name, root) = best ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(path.removePrefix(root).removePrefix("/"), "/")).build()
        }
    }
}
