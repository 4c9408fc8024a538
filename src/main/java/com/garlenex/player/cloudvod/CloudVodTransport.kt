package com.garlenex.player.cloudvod

/** The network and decoding a [CloudVodSession] goes through. */
interface CloudVodTransport {
    /** A business API GET; throws when it fails. */
    fun apiGet(url: String): ByteArray

    /** A chunk GET; throws [CloudVodSession.ChunkHttpException] on a non-2xx answer. */
    fun chunkGet(url: String): ByteArray

    /** The manifest hidden in [raw] (the favicon the gateway answers with). */
    fun manifestDecode(raw: ByteArray): ByteArray

    /** Tells the gateway a chunk source is dead; never waits. */
    fun reportDeadSource(url: String, body: String)

    /** The plain content of a ZQBF envelope, or null when [raw] is none. */
    fun zqbfDecode(raw: ByteArray): ByteArray?
}
