/*
 * Checks whether the device has a working hardware decoder for a video MIME type and caches the
 * answer in SharedPreferences for seven days. verifyAndCache first consults the cache. It then
 * takes the first decoder for the type whose name lacks a known software prefix, and tests it by
 * configuring, starting and stopping it at 176x144. A missing decoder and a successful trial are
 * both cached. A trial that throws returns false without caching, so the next call tries again.
 */
package com.garlenex.player.internal

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

object HardwareDecodeVerifier {

    private const val PREFS_NAME = "garlenex_hw_verify"
    private const val CACHE_EXPIRY_MS = 7L * 24 * 60 * 60 * 1000 // 7 天

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * For "video/avc" this gives "hw_verify_video_avc", with the timestamp under
     * "hw_verify_video_avc_ts".
     */
    private fun cacheKey(mimeType: String): String = "hw_verify_${mimeType.replace('/', '_')}"

    fun cachedResult(context: Context, mimeType: String): Boolean? {
        val prefs = getPrefs(context)
        val key = cacheKey(mimeType)
        val tsKey = "${key}_ts"
        if (!prefs.contains(key)) return null
        // A missing timestamp reads as 0, which always counts as expired.
        val ts = prefs.getLong(tsKey, 0L)
        if (System.currentTimeMillis() - ts > CACHE_EXPIRY_MS) {
            prefs.edit().remove(key).remove(tsKey).apply()
            return null
        }
        return prefs.getBoolean(key, false)
    }

    fun cacheResult(context: Context, mimeType: String, supported: Boolean) {
        val prefs = getPrefs(context)
        val key = cacheKey(mimeType)
        prefs.edit()
            .putBoolean(key, supported)
            .putLong("${key}_ts", System.currentTimeMillis())
            .apply()
    }

    fun verifyAndCache(context: Context, mimeType: String): Boolean {
        cachedResult(context, mimeType)?.let { return it }
        val codecName = findHardwareDecoder(mimeType)
        if (codecName == null) {
            cacheResult(context, mimeType, false)
            return false
        }
        return try {
            val codec = MediaCodec.createByCodecName(codecName)
            try {
                val format = MediaFormat.createVideoFormat(mimeType, 176, 144)
                // Only AVC gets an explicit profile and level; other types are configured with
                // size alone.
                if (mimeType == "video/avc") {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                    format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1)
                }
                codec.configure(format, null, null, 0)
                codec.start()
                codec.stop()
                cacheResult(context, mimeType, true)
            } finally {
                // Runs even when configure or start throws, so the codec is released before the
                // outer catch returns false.
                codec.release()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun findHardwareDecoder(mimeType: String): String? {
        // Codecs are scanned in MediaCodecList order and the first match wins.
        return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { info ->
                !info.isEncoder &&
                        info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } &&
                        isHardwareCodec(info)
            }?.name
    }

    private fun isHardwareCodec(info: MediaCodecInfo): Boolean {
        val lowerName = info.name.lowercase()
        // Names with these software prefixes are excluded; any other name counts as hardware.
        return !lowerName.startsWith("omx.google.") &&
                !lowerName.startsWith("c2.android.") &&
                !lowerName.startsWith("c2.google.")
    }
}
