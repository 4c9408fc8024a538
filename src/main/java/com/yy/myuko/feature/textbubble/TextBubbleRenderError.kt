/*
 * Lists the failures a text bubble render can report as a sealed set, so a when over them is
 * exhaustive: protocol validation errors, static or animated image load failures, and an image
 * whose actual pixel size differs from the expected one.
 */
package com.yy.myuko.feature.textbubble

import com.yy.myuko.feature.textbubble.model.TextBubbleSkinValidationError

sealed interface TextBubbleRenderError {
    data class InvalidProtocol(
        val errors: List<TextBubbleSkinValidationError>,
    ) : TextBubbleRenderError

    data class StaticImageLoadFailed(
        val cause: Throwable,
        val httpStatus: Int?,
    ) : TextBubbleRenderError

    data class ImageSizeMismatch(
        val asset: String,
        val actualWidth: Int,
        val actualHeight: Int,
        val expectedWidth: Int,
        val expectedHeight: Int,
    ) : TextBubbleRenderError

    data class AnimatedImageLoadFailed(
        val cause: Throwable,
    ) : TextBubbleRenderError
}
