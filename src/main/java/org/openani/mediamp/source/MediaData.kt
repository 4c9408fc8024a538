package org.openani.mediamp.source

/**
 * Media a [org.openani.mediamp.MediampPlayer] can open. [close] releases what the data holds.
 */
sealed interface MediaData : AutoCloseable {
    val uri: String

    override fun close() {}
}

/** Files that come with a media source: its external subtitles. */
class MediaExtraFiles(val subtitles: List<Subtitle> = emptyList()) {
    override fun equals(other: Any?): Boolean = other is MediaExtraFiles && other.subtitles == subtitles

    override fun hashCode(): Int = subtitles.hashCode()
}

/** An external subtitle file at [uri]. */
data class Subtitle(val uri: String, val language: String? = null)

/** Media read from [uri] (http(s) or file), sending [headers] with each request. */
class UriMediaData(
    override val uri: String,
    val headers: Map<String, String> = emptyMap(),
    val extraFiles: MediaExtraFiles = MediaExtraFiles(),
) : MediaData {
    override fun equals(other: Any?): Boolean =
        other is UriMediaData && other.uri == uri && other.headers == headers && other.extraFiles == extraFiles

    override fun hashCode(): Int = (uri.hashCode() * 31 + headers.hashCode()) * 31 + extraFiles.hashCode()

    override fun toString(): String = "UriMediaData(uri=$uri)"
}

/** Media read through a seekable input that [open] creates; [uri] names it. */
class SeekableInputMediaData(
    override val uri: String,
    private val open: suspend () -> SeekableInput,
    private val onClose: () -> Unit = {},
) : MediaData {
    suspend fun createInput(): SeekableInput = open()

    override fun close() = onClose()

    override fun toString(): String = "SeekableInputMediaData(uri=$uri)"
}

/** Random-access byte input. */
interface SeekableInput : AutoCloseable {
    /** Total size in bytes, -1 if unknown. */
    val size: Long

    val position: Long

    fun seekTo(position: Long)

    /** Reads up to [length] bytes into [buffer]; -1 at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}
