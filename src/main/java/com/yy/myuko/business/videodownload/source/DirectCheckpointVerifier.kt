/*
 * Decides whether a partly downloaded direct file still matches the server copy before it is
 * reused. verify rejects early on protocol, a missing previous total, a changed length or a
 * missing local file, then opens a decrypting random-access view of the encrypted file and always
 * closes it after compare. compare reads a head window and, for larger files, a tail window
 * locally, fetches the same byte ranges over HTTP and stops at the first mismatch or failure. Same
 * is returned only when every range matches byte for byte.
 */
package com.yy.myuko.business.videodownload.source

import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.getLocalDir
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import com.yy.myuko.feature.mediacrypto.RandomAccessSource
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * 比对本地 checkpoint 头/尾字节与服务端新 Range 是否一致。证据不足返回 [DirectByteCheck.Unknown]。
 * 仅 direct，非 direct 直接判定为不同。
 */
class DirectCheckpointVerifier(
  private val client: HttpClient,
  private val mediaCrypto: MediaCrypto,
) {
  suspend fun verify(
    entity: VideoPartEntity,
    inspection: DownloadSourceInspection,
    url: String,
    headers: Map<String, String>,
  ): DirectByteCheck {
    if (entity.protocolType != "direct" || inspection.protocolType != "direct") {
      return DirectByteCheck.Different("notDirect")
    }
    val total = entity.totalBytes
    if (total <= 0) return DirectByteCheck.Different("noPreviousTotal")
    if (inspection.contentLength != total) return DirectByteCheck.Different("totalChanged $total->${inspection.contentLength}")

    // The encrypted file sits in the entity's local directory as video.<ext>.enc, with mp4 used
    // when no extension is stored.
    val file = Path(getLocalDir(entity), "video.${entity.mediaFileExt ?: "mp4"}.enc")
    if (SystemFileSystem.metadataOrNull(file) == null) return DirectByteCheck.Different("noLocalFile")
    val source = try {
      mediaCrypto.decryptingRandomAccess(file)
    } catch (e: Exception) {
      return DirectByteCheck.Different("localUnreadable ${e.message}")
    }
    try {
      return compare(source, total, url, headers)
    } finally {
      // Close errors are swallowed so they never replace the verdict returned from compare.
      runCatching { source.close() }
    }
  }

  private suspend fun compare(
    source: RandomAccessSource,
    total: Long,
    url: String,
    headers: Map<String, String>,
  ): DirectByteCheck {
    val localSize = source.size
    if (localSize <= 0) return DirectByteCheck.Different("emptyLocal")
    if (localSize > total) return DirectByteCheck.Different("localLargerThanTotal $localSize>$total")
    // Example: localSize 100000 gives 0-4095 and 83616-99999; localSize 10000 gives 0-4095 and
    // 4096-9999, because maxOf stops the tail overlapping the head; localSize 3000 gives only
    // 0-2999.
    val ranges = buildList {
      add(0L to (minOf(HEAD_BYTES, localSize) - 1L))
      if (localSize > HEAD_BYTES) add(maxOf(HEAD_BYTES, localSize - TAIL_BYTES) to (localSize - 1L))
    }
    for ((start, end) in ranges) {
      val localBytes = readLocal(source, start, end)
        ?: return DirectByteCheck.Different("localShortRead $start-$end")
      // total is passed so the response's Content-Range can be checked against the expected full
      // length.
      val remote = fetchRange(url, headers, start, end, total)
      when (remote) {
        is RangeFetch.Failed -> return remote.check
        is RangeFetch.Bytes -> if (!remote.bytes.contentEquals(localBytes)) {
          return DirectByteCheck.Different("bytesMismatch $start-$end")
        }
      }
    }
    return DirectByteCheck.Same
  }

  /**
   * Carries either the fetched body or a ready-made verdict that compare returns as is.
   */
  sealed interface RangeFetch {
    class Bytes(val bytes: ByteArray) : RangeFetch
    class Failed(val check: DirectByteCheck) : RangeFetch
  }

  private suspend fun fetchRange(
    url: String,
    headers: Map<String, String>,
    start: Long,
    end: Long,
    total: Long,
  ): RangeFetch {
    return try {
      client.prepareGet(url) {
        headers.forEach { (name, value) -> header(name, value) }
        header(HttpHeaders.Range, "bytes=$start-$end")
      }.execute { response ->
        when (response.status) {
          HttpStatusCode.PartialContent -> {
            // Exact string match, for example "bytes 0-4095/100000"; any other form of the header
            // counts as Different.
            val expected = "bytes $start-$end/$total"
            val contentRange = response.headers[HttpHeaders.ContentRange]
            if (contentRange != expected) {
              RangeFetch.Failed(DirectByteCheck.Different("contentRangeMismatch $contentRange"))
            } else {
              RangeFetch.Bytes(response.readRawBytes())
            }
          }
          // A 200 reply ignored the Range header, so its body cannot be compared with the window.
          HttpStatusCode.OK -> RangeFetch.Failed(DirectByteCheck.Different("serverIgnoredRange"))
          else -> RangeFetch.Failed(DirectByteCheck.Unknown("rangeStatus ${response.status.value}"))
        }
      }
    } catch (cancellation: CancellationException) {
      // Rethrown so coroutine cancellation stops the caller instead of being reported as Unknown.
      throw cancellation
    } catch (e: Exception) {
      RangeFetch.Failed(DirectByteCheck.Unknown("rangeError ${e::class.simpleName}: ${e.message}"))
    }
  }

  private fun readLocal(source: RandomAccessSource, start: Long, end: Long): ByteArray? {
    // Windows are at most TAIL_BYTES long, so the Int conversion cannot overflow.
    val length = (end - start + 1L).toInt()
    val buffer = ByteArray(length)
    var read = 0
    while (read < length) {
      val count = source.read(start + read, buffer, read, length - read)
      // A zero or negative count before the buffer is full means the file ended early, reported by
      // the caller as localShortRead.
      if (count <= 0) return null
      read += count
    }
    return buffer
  }

  private companion object {
    const val HEAD_BYTES = 4096L
    const val TAIL_BYTES = 16384L
  }
}
