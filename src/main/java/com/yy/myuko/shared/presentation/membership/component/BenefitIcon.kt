/*
 * Draws a benefit icon as a stack of remote image layers in one box, where layers marked with the
 * member tint get a vertical gradient blended over them. When benefitIconNeedsLocalFallback
 * returns true for the layers and the base-failure flag, a local placeholder is shown instead.
 * BenefitBaseLayerFailure records the retry signal value at which the base layer failed, and the
 * icon compares it with the current signal on each composition.
 */
package com.yy.myuko.shared.presentation.membership.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.LocalImageRetrySignal
import com.yy.myuko.shared.domain.membership.model.BenefitIconLayer
import com.yy.myuko.shared.domain.membership.model.BenefitIconTint
import com.yy.myuko.shared.presentation.membership.theme.toVerticalBrush
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.BenefitPlaceholder

/**
 * Used only for the base layer, and only when a placeholder is given, so the loading base layer
 * draws nothing over the tinted placeholder beneath it.
 */
private val TransparentPainter = ColorPainter(Color.Transparent)

@Composable
fun BenefitIcon(
    layers: List<BenefitIconLayer>,
    memberTintStops: List<Color>,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    blendMode: BlendMode = BlendMode.SrcIn,
    alpha: Float = 1f,
    placeholder: Painter? = null,
) {
    val retrySignal = LocalImageRetrySignal.current
    // Keyed on layers, so a new layer list starts with no recorded failure; baseLayerReady below
    // resets the same way.
    val baseLayerFailure = remember(layers) { BenefitBaseLayerFailure() }
    val basePlaceholderOnly = baseLayerFailure.isFailed(retrySignal)
    // Set by the base layer's onSuccess; once it is true, the placeholder drawn under the layers
    // is dropped.
    var baseLayerReady by remember(layers) { mutableStateOf(false) }

    val tintBrush = remember(memberTintStops) { memberTintStops.toVerticalBrush() }
    // Offscreen compositing makes the blend act only on the layer's own pixels. With the default
    // SrcIn, the gradient shows only where the image is opaque and not over whatever lies behind
    // it.
    val tintModifier = Modifier
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithCache {
            onDrawWithContent {
                drawContent()
                drawRect(brush = tintBrush, blendMode = blendMode, alpha = alpha)
            }
        }

    // The fallback path tints a given placeholder like a member layer; otherwise it shows the
    // vector icon in the disabled colour. The return skips the layer stack.
    if (benefitIconNeedsLocalFallback(layers, basePlaceholderOnly)) {
        if (placeholder != null) {
            Image(
                painter = placeholder,
                contentDescription = contentDescription,
                modifier = modifier.then(tintModifier),
            )
        } else {
            Icon(
                imageVector = AppIcons.BenefitPlaceholder,
                contentDescription = contentDescription,
                modifier = modifier,
                tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
            )
        }
        return
    }

    Box(modifier = modifier) {
        if (placeholder != null && !baseLayerReady) {
            Image(
                painter = placeholder,
                contentDescription = null,
                modifier = Modifier.matchParentSize().then(tintModifier),
            )
        }
        // Layers are drawn in list order, so index 0 is the bottom layer. Only that layer carries
        // the content description and the success and error callbacks, so a failure in any other
        // layer never triggers the fallback.
        layers.forEachIndexed { index, layer ->
            val layerTintModifier =
                if (layer.tint == BenefitIconTint.Member) tintModifier else Modifier
            // 仅在传入 placeholder 时为底层设透明占位
            val layerPlaceholder = if (index == 0 && placeholder != null) TransparentPainter else null
            AsyncImage(
                model = layer.url,
                contentDescription = if (index == 0) contentDescription else null,
                modifier = Modifier.matchParentSize().then(layerTintModifier),
                placeholder = layerPlaceholder,
                onSuccess = if (index == 0) { { baseLayerReady = true } } else null,
                onError = if (index == 0) {
                    { state -> baseLayerFailure.onError(state.result.throwable, retrySignal) }
                } else {
                    null
                },
            )
        }
    }
}

/**
 * Remembers that the base layer failed to load; the failure holds only until the image retry
 * signal moves on, so a retry loads the remote layers again.
 */
internal class BenefitBaseLayerFailure {
    /**
     * Null means no failure. For example, a failure at signal 3 makes isFailed(3) true, but
     * isFailed(4) is false, so the layers load again. As Compose state, setting this value
     * recomposes the icon.
     */
    private var failedAtSignal by mutableStateOf<Int?>(null)

    fun isFailed(retrySignal: Int): Boolean = failedAtSignal == retrySignal

    fun onError(throwable: Throwable?, retrySignal: Int) {
        failedAtSignal = retrySignal
    }
}
