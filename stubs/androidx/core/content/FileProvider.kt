// Stand-in for androidx.core.content.FileProvider (androidx.core:core, Android only): gives a
// content:// URI under the authority for a file.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri =
        Uri.Builder().scheme("content").authority(authority).path(file.canonicalPath).build()
}
