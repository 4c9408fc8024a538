package com.yy.myuko.feature.videoplayer.player

/**
 * The key a fallback pin is kept under: the source's scheme, host and path, without the query
 * (tickets and signatures change between plays of one source); null without a source.
 */
internal fun engineFallbackSourceKey(sourceUri: String?): String? {
    val uri = sourceUri?.takeIf { it.isNotBlank() } ?: return null
    return uri.substringBefore('#').substringBefore('?')
}

/** The host of a fallback pin's source key; null when the key has none. */
internal fun engineFallbackSourceHost(sourceKey: String?): String? = sourceKey?.let(::hostOfUrl)

/** Statuses with which a server rejects a source's credentials. */
private val CREDENTIAL_REJECTION_STATUSES = setOf(401, 403)

/**
 * The HTTP status of a credential rejection carried by an engine error (its code and message, as
 * "HTTP 403" or "status=403"); null when the error is no such rejection.
 */
internal fun credentialRejectionStatusOf(code: Int, message: String): Int? {
    val status = Regex("""(?:HTTP|status[=:])\s*(\d{3})""", RegexOption.IGNORE_CASE)
        .find(message)?.groupValues?.get(1)?.toIntOrNull()
        ?: code.takeIf { it in 100..599 }
    return status?.takeIf { it in CREDENTIAL_REJECTION_STATUSES }
}

/** A play that is PLAYING without a first frame while the kernel reports no video starts as audio only. */
internal fun shouldStartAudioOnly(kernelReportsNoVideo: Boolean, playing: Boolean, firstFrameRendered: Boolean): Boolean =
    kernelReportsNoVideo && playing && !firstFrameRendered

/**
 * A UHD request (3840x2160 or larger, either orientation) that the network vetoed as slow before its
 * first frame fails early instead of waiting out the first-frame timeout.
 */
internal fun uhdNetSlowEarlyTimeout(netSlow: Boolean, width: Int, height: Int, firstFrameRendered: Boolean): Boolean =
    netSlow && !firstFrameRendered && maxOf(width, height) >= 3840 && minOf(width, height) >= 2160
