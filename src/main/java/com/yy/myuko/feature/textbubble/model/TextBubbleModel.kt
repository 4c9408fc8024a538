package com.yy.myuko.feature.textbubble.model

/** Where the text sits along the bubble's width; Start and End follow the layout direction. */
enum class TextBubbleAlignment { Start, Center, End }

/** The fixed borders of the nine-slice image, in source pixels. */
data class TextBubbleNineSlice(
    val leftPx: Float,
    val topPx: Float,
    val rightPx: Float,
    val bottomPx: Float,
)

/** One rule of the skin protocol that a skin breaks: the field, and why. */
data class TextBubbleSkinValidationError(
    val field: String,
    val reason: String,
)

/** The skin's drawing canvas, in source pixels. */
@kotlinx.serialization.Serializable
data class TextBubbleCanvas(
    val widthPx: Float,
    val heightPx: Float,
)

/** Where the text may sit inside the canvas, in source pixels from each edge. */
@kotlinx.serialization.Serializable
data class TextBubbleInsets(
    val leftPx: Float = 0f,
    val topPx: Float = 0f,
    val rightPx: Float = 0f,
    val bottomPx: Float = 0f,
)

/** The skin's images: a required static one and an optional animated one, as names or URLs. */
@kotlinx.serialization.Serializable
data class TextBubbleAssets(
    val static: String,
    val animated: String? = null,
)

/** How the whole bubble is drawn. */
@kotlinx.serialization.Serializable
data class TextBubbleStyle(
    val opacity: Float = 1f,
)

/**
 * The bubble skin protocol: the canvas, how many source pixels make one dp ([assetScale]), the
 * text area and the images.
 */
@kotlinx.serialization.Serializable
data class TextBubbleSkin(
    val canvas: TextBubbleCanvas,
    val assetScale: Float = 1f,
    val contentInsets: TextBubbleInsets = TextBubbleInsets(),
    val assets: TextBubbleAssets,
    val bubbleStyle: TextBubbleStyle? = null,
)

/** The rules of the protocol this skin breaks; empty when it can be drawn. */
fun TextBubbleSkin.validate(): List<TextBubbleSkinValidationError> = buildList {
    if (!(canvas.widthPx > 0f) || !(canvas.heightPx > 0f)) add(TextBubbleSkinValidationError("canvas", "must be positive"))
    if (!(assetScale > 0f)) add(TextBubbleSkinValidationError("assetScale", "must be positive"))
    val insets = contentInsets
    if (insets.leftPx < 0f || insets.topPx < 0f || insets.rightPx < 0f || insets.bottomPx < 0f) {
        add(TextBubbleSkinValidationError("contentInsets", "must not be negative"))
    }
    if (insets.leftPx + insets.rightPx >= canvas.widthPx || insets.topPx + insets.bottomPx >= canvas.heightPx) {
        add(TextBubbleSkinValidationError("contentInsets", "leave no text area"))
    }
    if (assets.static.isBlank()) add(TextBubbleSkinValidationError("assets.static", "missing"))
    val opacity = bubbleStyle?.opacity
    if (opacity != null && opacity !in 0f..1f) add(TextBubbleSkinValidationError("bubbleStyle.opacity", "must be within 0..1"))
}
