/*
 * Decrypts a video's index with AES-GCM under a key derived from the VideoKey and parses the
 * plaintext into a ZqmIndex. Callback lists the events reported for preparation, downloads, errors
 * and key renewal.
 */
package com.garlenex.player.zqmf

import com.garlenex.player.internal.drm.VideoKey
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * ZQMF 播放引擎：用 [keyAcquirer] 取得的视频密钥解开加密索引，向 [callback] 报告进度。
 */
class ZqmfPlayEngine(
    private val keyAcquirer: KeyAcquirer,
    private val callback: Callback,
) {
    interface Callback {
        fun onPlayInfoPrepared(definition: String, durationMs: Long, totalSegments: Int)
        fun onSegmentDownloaded(index: Int, fromCache: Boolean)
        fun onDownloadCompleted()
        fun onDownloadError(index: Int, error: Exception)
        fun onKeyRenewRequired(videoId: String)
    }

    /**
     * 解密索引：AES-GCM，密钥为 [VideoKey.deriveIndexKey]，IV 为 [nonce]；解出后按 ZQMF 二进制索引解析。
     */
    fun decryptIndex(encrypted: ByteArray, nonce: ByteArray, key: VideoKey): ZqmIndex {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal throws when the 128-bit tag fails, so a wrong key or an altered index never
        // reaches the parser.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.deriveIndexKey(), "AES"), GCMParameterSpec(128, nonce))
        return ZqmParser.parse(cipher.doFinal(encrypted))
    }
}
