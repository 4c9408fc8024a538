package com.yy.myuko.shared.data.diag

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands the sealed export [file] to the system share sheet as a content URI of the app's file
 * provider; false when no share could be started (then [saveDiagExportToDownloads] keeps it, see
 * [DiagExportText.shareFallback]).
 */
fun shareDiagExportFile(context: Context, file: DiagExportFile): Boolean = runCatching {
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".hotplug.fileprovider", File(file.path)))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.isSuccess

/** Copies the sealed export [file] into the Downloads folder; its path there, or null when it could not be written. */
fun saveDiagExportToDownloads(context: Context, file: DiagExportFile): String? = runCatching {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
    File(file.path).copyTo(File(dir, File(file.path).name), overwrite = true).absolutePath
}.getOrNull()
