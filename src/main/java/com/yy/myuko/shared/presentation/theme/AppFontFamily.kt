/*
 * Resolves an app font id to a usable FontFamily. The font's URL is looked up in FontsManager's
 * available fonts, fetched through Koin. The bytes are downloaded over HTTP on the IO dispatcher
 * and wrapped in a FontFamily. Each result is cached by URL in a process-wide map, so later
 * compositions and other screens get it without downloading again.
 */
package com.yy.myuko.shared.presentation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import com.yy.myuko.business.skins.font.FontsManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.mp.KoinPlatform

/** Font families already downloaded, by URL. */
private val loadedFamilies = ConcurrentHashMap<String, FontFamily>()

private suspend fun loadRemoteFont(url: String): FontFamily = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // A non-2xx status throws before any body is read; the caller's runCatching turns that,
        // and any I/O error, into null.
        if (connection.responseCode !in 200..299) throw RemoteFontHttpException(connection.responseCode)
        val bytes = connection.inputStream.use { it.readBytes() }
        // The family is cached only after a successful read, so a failed URL is tried again the
        // next time the effect runs for it.
        FontFamily(Font(identity = url, data = bytes)).also { loadedFamilies[url] = it }
    } finally {
        connection.disconnect()
    }
}

/**
 * The family of the app font [fontId]: null for the system font (or an unknown id), and null
 * until a server font has been downloaded, then its family.
 */
@Composable
fun rememberAppFontFamily(fontId: String?): FontFamily? {
    val url = remember(fontId) {
        // runCatching and the nullable lookups mean that a missing Koin instance, a missing
        // manager, an unknown id or a blank URL all give a null URL, which means the system font.
        val manager = runCatching { KoinPlatform.getKoinOrNull()?.getOrNull<FontsManager>() }.getOrNull()
        manager?.availableFonts?.value?.firstOrNull { it.id == fontId }?.fontUrl?.takeIf { it.isNotBlank() }
    }
    var family by remember(url) { mutableStateOf(url?.let { loadedFamilies[it] }) }
    LaunchedEffect(url) {
        // Skips the download when the cache already supplied the family. A failure leaves family
        // null, and there is no retry until the URL key changes.
        if (url != null && family == null) family = runCatching { loadRemoteFont(url) }.getOrNull()
    }
    return family
}
