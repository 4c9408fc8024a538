/*
 * Renders a text bubble, drawing the skin's nine-slice image behind text that is measured to fit.
 * The skin is validated, and the static image (plus the animated one when `animate` is set) loads
 * through the given loader. Three effects report validation and load failures to onRenderError
 * when their inputs change. Until the skin is valid and the static image has loaded, plain
 * fallback text shows. After that, a custom layout converts the skin's source-pixel insets to
 * screen pixels, caps the width, measures the text and sizes the bubble around it.
 */
package com.yy.myuko.feature.textbubble

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.network.HttpException
import com.yy.myuko.feature.textbubble.model.TextBubbleAlignment
import com.yy.myuko.feature.textbubble.model.TextBubbleNineSlice
import com.yy.myuko.feature.textbubble.model.TextBubbleSkin
import com.yy.myuko.feature.textbubble.model.validate
import kotlin.math.roundToInt

/**
 * Draws [text] on the skin's image, sized around the text within [maxBubbleWidth]. While the image
 * loads, or when the skin or an image fails ([onRenderError]), the plain text in [fallbackTextStyle]
 * shows instead. Exposes [TextBubbleTextCenterLine].
 */
@Composable
fun TextBubble(
    text: String,
    skin: TextBubbleSkin,
    staticImageUrl: String,
    imageLoader: ImageLoader,
    maxBubbleWidth: Dp,
    modifier: Modifier = Modifier,
    animatedImageUrl: String? = null,
    animate: Boolean = false,
    textStyle: TextStyle,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    fallbackTextStyle: TextStyle = textStyle,
    onRenderError: (TextBubbleRenderError) -> Unit = {},
) {
    // Keyed on the skin, so validation reruns only when an unequal skin arrives. An equal
    // data-class copy reuses the same list.
    val validationErrors = remember(skin) { skin.validate() }
    val staticPainter = rememberAsyncImagePainter(model = staticImageUrl, imageLoader = imageLoader)
    val staticState by staticPainter.state.collectAsState()
    // With `animate` false this model is null. The effect below then returns early, and painter
    // selection never picks the animated painter.
    val animatedModel = animatedImageUrl?.takeIf { animate }
    val animatedPainter = rememberAsyncImagePainter(model = animatedModel, imageLoader = imageLoader)
    val animatedState by animatedPainter.state.collectAsState()
    // Keyed on the error list, so an invalid skin is reported once per distinct list rather than
    // on every recomposition.
    LaunchedEffect(validationErrors) {
        if (validationErrors.isNotEmpty()) onRenderError(TextBubbleRenderError.InvalidProtocol(validationErrors))
    }
    // Runs on each change of the static image state, but only the Error state reports. The status
    // code is filled in only when the cause is coil's HttpException; otherwise it is null.
    LaunchedEffect(staticState) {
        val error = staticState as? AsyncImagePainter.State.Error ?: return@LaunchedEffect
        val cause = error.result.throwable
        onRenderError(TextBubbleRenderError.StaticImageLoadFailed(cause, (cause as? HttpException)?.response?.code))
    }
    LaunchedEffect(animatedState) {
        // Load failures of the animated image are ignored while animation is off.
        if (animatedModel == null) return@LaunchedEffect
        val error = animatedState as? AsyncImagePainter.State.Error ?: return@LaunchedEffect
        onRenderError(TextBubbleRenderError.AnimatedImageLoadFailed(error.result.throwable))
    }
    // Loading, Empty and Error states of the static image all fall back to plain text, as does any
    // validation error. A loaded animated image alone never shows the bubble.
    if (validationErrors.isNotEmpty() || staticState !is AsyncImagePainter.State.Success) {
        Text(
            text = text,
            modifier = modifier.provideTextBubbleTextCenterLine(),
            style = fallbackTextStyle,
            maxLines = maxLines,
            overflow = overflow,
        )
        return
    }
    // The animated image replaces the static one once it has loaded.
    val painter = if (animatedModel != null && animatedState is AsyncImagePainter.State.Success) animatedPainter else staticPainter
    // A skin without a bubble style draws at full alpha. An opacity outside 0..1 never reaches
    // this point, because validation sent such skins to the fallback above.
    val alpha = skin.bubbleStyle?.opacity ?: 1f
    // Passed to the geometry calculation, so text placement there can follow the layout direction.
    val layoutDirection = LocalLayoutDirection.current
    Layout(
        content = { Text(text = text, style = textStyle, maxLines = maxLines, overflow = overflow) },
        modifier = modifier
            .semantics { contentDescription = text }
            .drawBehind { with(painter) { draw(size = size, alpha = alpha) } },
    ) { measurables, constraints ->
        val scale = 1.dp.toPx() / skin.assetScale
        val insets = skin.contentInsets
        val contentInsets = TextBubblePixelInsets(
            left = (insets.leftPx * scale).roundToInt(),
            top = (insets.topPx * scale).roundToInt(),
            right = (insets.rightPx * scale).roundToInt(),
            bottom = (insets.bottomPx * scale).roundToInt(),
        )
        // Effect insets are all zero, so only the content insets add to the bubble's extra width
        // and height.
        val effectInsets = TextBubblePixelInsets(0, 0, 0, 0)
        // The nine-slice borders are taken from the content insets, so the image's fixed corners
        // never shrink below the text area's margins.
        val minSize = calculateNineSliceMinimumSize(
            TextBubbleNineSlice(insets.leftPx, insets.topPx, insets.rightPx, insets.bottomPx),
            scale,
        )
        // The cap starts at maxBubbleWidth, drops to the parent's bounded maximum, then rises to
        // at least the nine-slice minimum and to the insets plus 1 px. For example, 200 dp at 2 px
        // per dp gives 400; a parent max of 300 gives 300; with 40 px of insets and a 60 px
        // minimum it stays 300. The final raise can exceed the parent's constraint.
        var maxWidth = maxBubbleWidth.roundToPx()
        if (constraints.hasBoundedWidth) maxWidth = minOf(maxWidth, constraints.maxWidth)
        maxWidth = maxOf(maxWidth, minSize.width, contentInsets.horizontal + 1)
        // The text's unconstrained single-pass width and the horizontal insets decide how wide the
        // text may be measured within the capped bubble width.
        val textMaxWidth = calculateTextMeasureWidth(
            naturalWidth = measurables.first().maxIntrinsicWidth(Constraints.Infinity),
            horizontalExtra = contentInsets.horizontal + effectInsets.horizontal,
            maxBubbleWidth = maxWidth,
        )
        // Only a maximum width is set, so the text's height is unbounded and follows maxLines.
        val placeable = measurables.first().measure(Constraints(maxWidth = textMaxWidth))
        val geometry = calculateTextBubbleGeometry(
            textSize = IntSize(placeable.width, placeable.height),
            contentInsets = contentInsets,
            effectInsets = effectInsets,
            nineSliceMinSize = minSize,
            maxBubbleWidth = maxWidth,
            alignment = TextBubbleAlignment.Center,
            layoutDirection = layoutDirection,
        )
        // The center line is the text's vertical middle in bubble coordinates. For example, a text
        // offset y of 12 and a text height of 40 give 32.
        layout(
            geometry.bubbleSize.width,
            geometry.bubbleSize.height,
            mapOf(TextBubbleTextCenterLine to geometry.textOffset.y + placeable.height / 2),
        ) {
            // The text is placed at the computed offset, while drawBehind paints the image over
            // the whole bubble size.
            placeable.place(geometry.textOffset)
        }
    }
}
