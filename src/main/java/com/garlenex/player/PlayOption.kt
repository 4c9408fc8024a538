package com.garlenex.player

import androidx.media3.datasource.DataSource

/**
 * Options of one play request; engines read what they support. Built with [Builder]; unset
 * nullable fields stay null.
 */
class PlayOption private constructor(builder: Builder) {
    /** Position to start at, ms. */
    val startPosition: Long = builder.startPosition
    val playbackSpeed: Float = builder.playbackSpeed
    /** HTTP headers sent with every media request. */
    val headers: Map<String, String> = builder.headers
    /** Hosts to retry on when the source host fails. */
    val backupHosts: List<String> = builder.backupHosts
    val startReason: String? = builder.startReason
    /** Video size and codec the source announces (0 / null: unknown). */
    val expectedVideoWidth: Int = builder.expectedVideoWidth
    val expectedVideoHeight: Int = builder.expectedVideoHeight
    val expectedVideoCodec: String? = builder.expectedVideoCodec
    val forceSoftwareDecode: Boolean = builder.forceSoftwareDecode
    val preferredQuality: String? = builder.preferredQuality
    val drmToken: String? = builder.drmToken
    val subtitleUrl: String? = builder.subtitleUrl
    /** Container format when the URL does not tell it, e.g. "hls". */
    val formatHint: String? = builder.formatHint
    val p2pRoomId: String? = builder.p2pRoomId
    /** Identity under which the engine caches the media. */
    val cacheSource: String? = builder.cacheSource
    /** Where the engine reads media bytes from; null: its own HTTP stack. */
    val upstreamDataSourceFactory: DataSource.Factory? = builder.upstreamDataSourceFactory

    /** This option with another speed. */
    fun withPlaybackSpeed(speed: Float): PlayOption = toBuilder().playbackSpeed(speed).build()

    fun toBuilder(): Builder = Builder()
        .startPosition(startPosition)
        .playbackSpeed(playbackSpeed)
        .headers(headers)
        .backupHosts(backupHosts)
        .startReason(startReason)
        .expectedVideo(expectedVideoWidth, expectedVideoHeight, expectedVideoCodec)
        .forceSoftwareDecode(forceSoftwareDecode)
        .also { b ->
            b.preferredQuality = preferredQuality
            b.drmToken = drmToken
            b.subtitleUrl = subtitleUrl
            b.formatHint = formatHint
            b.p2pRoomId = p2pRoomId
            b.cacheSource = cacheSource
            b.upstreamDataSourceFactory = upstreamDataSourceFactory
        }

    class Builder {
        internal var startPosition = 0L
        internal var playbackSpeed = 1f
        internal var headers: Map<String, String> = emptyMap()
        internal var backupHosts: List<String> = emptyList()
        internal var startReason: String? = null
        internal var expectedVideoWidth = 0
        internal var expectedVideoHeight = 0
        internal var expectedVideoCodec: String? = null
        internal var forceSoftwareDecode = false
        internal var preferredQuality: String? = null
        internal var drmToken: String? = null
        internal var subtitleUrl: String? = null
        internal var formatHint: String? = null
        internal var p2pRoomId: String? = null
        internal var cacheSource: String? = null
        internal var upstreamDataSourceFactory: DataSource.Factory? = null

        fun startPosition(ms: Long) = apply { startPosition = ms }
        fun playbackSpeed(speed: Float) = apply { playbackSpeed = speed }
        fun headers(headers: Map<String, String>) = apply { this.headers = headers }
        fun backupHosts(hosts: List<String>) = apply { backupHosts = hosts }
        fun startReason(reason: String?) = apply { startReason = reason }
        fun expectedVideo(width: Int, height: Int, codec: String?) = apply {
            expectedVideoWidth = width
            expectedVideoHeight = height
            expectedVideoCodec = codec
        }
        fun forceSoftwareDecode(force: Boolean) = apply { forceSoftwareDecode = force }
        fun preferredQuality(quality: String) = apply { preferredQuality = quality }
        fun drmToken(token: String) = apply { drmToken = token }
        fun subtitleUrl(url: String) = apply { subtitleUrl = url }
        fun formatHint(hint: String) = apply { formatHint = hint }
        fun p2pRoomId(roomId: String) = apply { p2pRoomId = roomId }
        fun cacheSource(source: String) = apply { cacheSource = source }
        fun upstreamDataSourceFactory(factory: DataSource.Factory) = apply { upstreamDataSourceFactory = factory }
        fun build(): PlayOption = PlayOption(this)
    }
}
