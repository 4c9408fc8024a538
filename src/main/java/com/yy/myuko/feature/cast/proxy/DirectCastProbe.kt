/*
 * Three probe results: Media with an optional MIME type, AuthRequired, or NotMedia.
 */
package com.yy.myuko.feature.cast.proxy

internal sealed interface DirectCastProbe {
    data class Media(
        val mimeType: String?,
    ) : DirectCastProbe

    data object AuthRequired : DirectCastProbe

    data object NotMedia : DirectCastProbe
}
