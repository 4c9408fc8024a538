// Stands in for the Garlenex download engine ("zhuque" download, a native multi-CDN downloader; not rebuilt):
// each request is one plain HTTP GET over java.net into the named file, no threads, chunks or resume.
package com.yy.myuko.feature.zhuquedownload

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GarlenexException(message: String, cause: Throwable? = null) : Exception(message, cause)

data class GarlenexDownloadRequest(
    val cdnUrls: List<String>,
    val saveFileName: String,
    val outputDir: String,
    val fileSize: Long,
    val threadCount: Int,
    val resume: Boolean,
)

data class GarlenexFetchRequest(
    val url: String,
    val saveFileName: String,
    val outputDir: String,
    val resume: Boolean,
    val delIfExist: Boolean,
)

/** Where the file landed and its size in bytes. */
data class GarlenexDownloadResult(val outputFile: String, val fileSize: Long)

class GarlenexClient {
    /** Tries the CDN URLs in turn; the first that answers 2xx wins. */
    suspend fun download(request: GarlenexDownloadRequest): GarlenexDownloadResult {
        var last: Exception? = null
        for (url in request.cdnUrls) {
            try {
                return get(url, target(request.outputDir, request.saveFileName))
            } catch (e: GarlenexException) {
                last = e
            }
        }
        throw GarlenexException(last?.message ?: "no cdn url", last)
    }

    suspend fun fetch(request: GarlenexFetchRequest): GarlenexDownloadResult {
        val file = target(request.outputDir, request.saveFileName)
        if (request.delIfExist) file.delete()
        return get(request.url, file)
    }

    private fun target(outputDir: String, saveFileName: String): File =
        if (outputDir.isEmpty()) File(saveFileName) else File(outputDir, saveFileName)

    private suspend fun get(url: String, file: File): GarlenexDownloadResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                val status = connection.responseCode
                if (status !in 200..299) throw GarlenexException("http $status: $url")
                file.parentFile?.mkdirs()
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                GarlenexDownloadResult(file.absolutePath, file.length())
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw GarlenexException(e.message ?: e::class.java.simpleName, e)
        }
    }
}
