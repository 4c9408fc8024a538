// Stand-in for the JNI bridge of the Garlenex media library (the native decoder of image VOD chunks
// and ZQBF envelopes), which no registry serves: the library never loads, so each call throws
// UnsatisfiedLinkError and callers take their missing-library path (MediaLibMissingException).
package com.garlenex.player.media

object GarlenexMediaDecoder {
    /** Decodes one image VOD chunk (or, with mode 0, a manifest) with the key chain. */
    fun vodChunk(data: ByteArray, mode: Int, hsz: Int, algorithmIds: IntArray, keys: List<ByteArray>): ByteArray =
        throw UnsatisfiedLinkError("garlenex media library is not loaded")

    /** Opens a ZQBF envelope; null when [data] is none. */
    fun zqbfDecode(data: ByteArray): ByteArray? =
        throw UnsatisfiedLinkError("garlenex media library is not loaded")
}
