/*
 * Probes the device once for hardware video decoding limits and GPU identity, then caches the
 * result as a DeviceCapability. detect runs detectInternal, which scans the codec list with
 * maxHardwareHeight and isSoftwareOnly for AV1, HEVC and AVC. It then reads the GL renderer string
 * through a throwaway EGL context and asks SuperResRegistry whether super-resolution applies. Any
 * result, including the fallback after a failure, stays cached until clearCache resets it.
 */
package com.garlenex.player.codec

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.util.Log

object DeviceCapabilityDetector {
    /**
     * Shared across threads; null means the next detect call will probe again.
     */
    @Volatile private var cached: DeviceCapability? = null

    /**
     * Returned when probing throws: no super-resolution, no AV1 or HEVC hardware decoding, and a
     * 720p label.
     */
    private val FALLBACK = DeviceCapability(
        superResolution = false,
        superResModel = null,
        av1HwDecode = false,
        hevcHwDecode = false,
        maxResolution = "720p",
        gpuModel = "unknown",
    )

    /**
     * Name prefixes treated as software decoders on releases before Android 10.
     */
    private val SOFTWARE_NAME_PREFIXES = listOf("omx.google.", "c2.android.")

    fun detect(context: Context): DeviceCapability {
        cached?.let { return it }
        val result = try {
            // Errors from single codec queries and from the EGL probe are handled further down and
            // never reach these handlers.
            detectInternal()
        } catch (e: UnsatisfiedLinkError) {
            Log.e("DeviceCapabilityDetector",
                "Native library load failed, returning fallback capability", e)
            FALLBACK
        } catch (e: Exception) {
            Log.e("DeviceCapabilityDetector",
                "Device capability detection failed, returning fallback", e)
            FALLBACK
        }
        // The fallback is cached too, so a failed probe is not retried until clearCache is called.
        cached = result
        return result
    }

    private fun detectInternal(): DeviceCapability {
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = mediaCodecList.codecInfos

        val av1MaxHeight   = maxHardwareHeight(codecInfos, MediaFormat.MIMETYPE_VIDEO_AV1)
        val hevcMaxHeight  = maxHardwareHeight(codecInfos, MediaFormat.MIMETYPE_VIDEO_HEVC)
        val avcMaxHeight   = maxHardwareHeight(codecInfos, MediaFormat.MIMETYPE_VIDEO_AVC)
        val maxH264Height  = avcMaxHeight
        val maxHevcHeight  = hevcMaxHeight
        val maxAv1Height   = av1MaxHeight

        val gpuRenderer = safeGetGpuRenderer()

        val supportsSr  = SuperResRegistry.isSupported(gpuRenderer)
        val modelName   = if (supportsSr) SuperResRegistry.modelFor(gpuRenderer) else null
        // Example: AV1 0, HEVC 2160 and AVC 1080 give 2160, labelled 2160p, with av1HwDecode false
        // because zero means no hardware decoder was found.
        val maxHeight   = maxOf(maxAv1Height, maxHevcHeight, maxH264Height)

        return DeviceCapability(
            superResolution = supportsSr,
            superResModel = modelName,
            av1HwDecode = maxAv1Height > 0,
            hevcHwDecode = maxHevcHeight > 0,
            maxResolution = resolutionLabel(maxHeight),
            gpuModel = gpuRenderer,
            h264HwDecode = maxH264Height > 0,
            maxH264Height = maxH264Height,
            maxHevcHeight = maxHevcHeight,
            maxAv1Height = maxAv1Height,
        )
    }

    /**
     * 返回最大**硬件**解码分辨率（px）。
     * Android 10+ 用 MediaCodecInfo.isHardwareAccelerated 判定；老版本按常见软解前缀判定。
     */
    private fun maxHardwareHeight(infos: Array<MediaCodecInfo>, mimeType: String): Int {
        // Stays 0 when no hardware decoder handles the type or every query for it fails.
        var maxHeight = 0
        for (info in infos) {
            if (info.isEncoder) continue
            if (!info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }) continue
            if (isSoftwareOnly(info)) continue   // 仅软解 codec 一律不纳入档位判定
            try {
                val caps = info.getCapabilitiesForType(mimeType)
                val videoCaps = caps.videoCapabilities ?: continue
                // A codec that accepts 3840x2160 counts as 2160 even if its height range reaches
                // higher, such as 4096 for portrait sizes; otherwise the upper height bound is
                // used, so 1088 later labels as 1080p.
                val h = if (videoCaps.isSizeSupported(3840, 2160)) {
                    2160
                } else {
                    videoCaps.supportedHeights.upper
                }
                if (h > maxHeight) maxHeight = h
            } catch (e: Exception) {
                Log.w("DeviceCapabilityDetector",
                    "capabilities query failed for ${info.name}/$mimeType", e)
            }
        }
        return maxHeight
    }

    private fun isSoftwareOnly(info: MediaCodecInfo): Boolean {
        // On Android 10 and later the platform flag decides; earlier, a name such as
        // omx.google.h264.decoder, or one containing .sw., counts as software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !info.isHardwareAccelerated
        }
        val name = info.name.lowercase()
        return SOFTWARE_NAME_PREFIXES.any { name.startsWith(it) } || name.contains(".sw.")
    }

    /**
     * Rounds down to a tier: 1088 gives 1080p, 600 gives 480p, any positive height below 480 gives
     * 360p, and 0 gives unknown.
     */
    private fun resolutionLabel(height: Int): String = when {
        height >= 2160 -> "2160p"
        height >= 1440 -> "1440p"
        height >= 1080 -> "1080p"
        height >= 720  -> "720p"
        height >= 480  -> "480p"
        height > 0     -> "360p"
        else           -> "unknown"
    }

    /**
     * glGetString needs a current GL context, so this builds a 1x1 pbuffer and an ES 2 context
     * just to read GL_RENDERER; any failure yields unknown, which matches no registry entry.
     */
    private fun safeGetGpuRenderer(): String {
        // Handles start as the EGL no-object values so the finally block releases only what was
        // created; early returns still run it.
        var eglDisplay = EGL14.EGL_NO_DISPLAY
        var eglContext = EGL14.EGL_NO_CONTEXT
        var eglSurface = EGL14.EGL_NO_SURFACE
        return try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) return "unknown"

            val version = IntArray(2)
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) return "unknown"

            val configAttribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
            if (numConfigs[0] == 0) return "unknown"

            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            eglContext = EGL14.eglCreateContext(
                eglDisplay, configs[0]!!, EGL14.EGL_NO_CONTEXT, contextAttribs, 0
            )

            val surfaceAttribs = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0]!!, surfaceAttribs, 0)
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

            GLES20.glGetString(GLES20.GL_RENDERER) ?: "unknown"
        } catch (e: Exception) {
            Log.w("DeviceCapabilityDetector", "safeGetGpuRenderer failed", e)
            "unknown"
        } finally {
            // The binding is released before the surface and context are destroyed, then the
            // display is terminated.
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(
                    eglDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT
                )
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
                if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
                EGL14.eglTerminate(eglDisplay)
            }
        }
    }

    fun clearCache() { cached = null }

}
