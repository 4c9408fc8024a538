/*
 * Shows a slider puzzle challenge as a Compose dialog. The user drags a round thumb along a track,
 * and the puzzle piece moves with it across a background image. Both images are loaded at original
 * pixel size, so their intrinsic sizes give the factor between image pixels and the displayed
 * width. When the drag ends, the view position is converted back to image pixels and passed to
 * onSubmit with the captcha id. The retry key, slider position and dragging flag reset whenever
 * captchaId changes. A background load error records the failing retry key, which shows a
 * tap-to-reload overlay; tapping it bumps the key so both image requests are rebuilt.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import coil3.compose.LocalPlatformContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader
import coil3.compose.rememberAsyncImagePainter
import com.yy.myuko.shared.domain.challenge.CaptchaUiState
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ChallengeSuccess
import com.yy.myuko.shared.presentation.res.icon.close
import com.yy.myuko.shared.presentation.res.icon.DoubleArrows
import com.yy.myuko.shared.presentation.res.icon.imagePlaceholder

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 滑块验证弹窗
 */
@Composable
fun SliderCaptchaDialog(
    state: CaptchaUiState.ShowingChallenge,
    onDismiss: () -> Unit,
    onSubmit: (captchaId: String, x: Int) -> Unit,
) {
    val density = LocalDensity.current
    val imageLoader = LocalImageLoader.current

    // Counts retry taps; keyed on captchaId, so a new challenge starts again at 0, and each
    // increment gives new image requests.
    var reloadKey by remember(state.captchaId) { mutableStateOf(0) }
    // Holds the reloadKey whose background load failed; -1 means none, since reloadKey starts at 0
    // and only grows.
    val failedReloadKey = remember(state.captchaId) { MutableStateFlow(-1) }
    // True only while the current reloadKey is the one that failed, so bumping reloadKey hides the
    // overlay at once until the new load fails too.
    val imageFailed = failedReloadKey.collectAsState().value == reloadKey

    // This painter is used for its intrinsic size and its error signal; the visible background is
    // drawn by the AsyncImage further down.
    val backgroundPainter = rememberCaptchaOriginalSizePainter(
        url = state.backgroundImage,
        imageLoader = imageLoader,
        reloadKey = reloadKey,
        onError = {
            failedReloadKey.value = reloadKey
        },
    )
    // No error callback here, so a failed piece image alone never shows the reload overlay.
    val sliderPainter = rememberCaptchaOriginalSizePainter(
        url = state.sliderImage,
        imageLoader = imageLoader,
        reloadKey = reloadKey,
    )

    // The checks below treat Size.Unspecified as "not loaded yet" and fall back to default sizes.
    val backgroundIntrinsicSize = backgroundPainter.intrinsicSize
    val sliderIntrinsicSize = sliderPainter.intrinsicSize

    val trackHeight = 36.dp
    val thumbSize = 28.dp

    // Set by onSizeChanged of the image box; it stays 0 until first layout, and while it is 0 both
    // scales fall back to 1.
    var displayedImageWidthPx by remember { mutableStateOf(0) }
    var containerHeightPx by remember { mutableStateOf(0) }
    // Horizontal piece position in view pixels from the left edge of the image box; the thumb on
    // the track reads the same value.
    var sliderXPx by remember(state.captchaId) { mutableStateOf(0f) }
    var isDragging by remember(state.captchaId) { mutableStateOf(false) }

// Coil 会按原图像素返回 intrinsicSize；这里用同一个倍率把服务端原图坐标映射到弹窗里的缩放显示位置。
    val imageIntrinsicWidth = backgroundIntrinsicSize.takeIf { it != Size.Unspecified }?.width ?: 1f
    // Example: image 320 px wide shown at 640 px gives imageToViewScale 2 and viewToImageScale
    // 0.5.
    val imageToViewScale = if (displayedImageWidthPx > 0 && imageIntrinsicWidth > 0f) {
        displayedImageWidthPx / imageIntrinsicWidth
    } else {
        1f
    }
    val viewToImageScale = if (displayedImageWidthPx > 0 && imageIntrinsicWidth > 0f) {
        imageIntrinsicWidth / displayedImageWidthPx
    } else {
        1f
    }

    // When sizes are unknown the piece is one eighth of the shown width, e.g. 640 → 80 px, and its
    // height falls back to that width, making it square.
    val sliderWidthPx = if (
        sliderIntrinsicSize != Size.Unspecified &&
        backgroundIntrinsicSize != Size.Unspecified &&
        displayedImageWidthPx > 0
    ) {
        sliderIntrinsicSize.width * imageToViewScale
    } else {
        displayedImageWidthPx * 0.125f
    }
    val sliderHeightPx = if (
        sliderIntrinsicSize != Size.Unspecified &&
        backgroundIntrinsicSize != Size.Unspecified &&
        displayedImageWidthPx > 0
    ) {
        sliderIntrinsicSize.height * imageToViewScale
    } else {
        sliderWidthPx
    }

    // Example: image 640 px, piece 80 px gives range 0..560; coerceAtLeast(0) keeps the range
    // valid if the piece is wider than the image.
    fun clampX(x: Float): Float {
        return x.coerceIn(0f, (displayedImageWidthPx - sliderWidthPx).coerceAtLeast(0f))
    }

    // Only the background has to be loaded and laid out; the piece image is not checked here.
    val canSubmit = backgroundIntrinsicSize != Size.Unspecified &&
            backgroundIntrinsicSize.width > 0f &&
            displayedImageWidthPx > 0

    /**
     * pointerInput(captchaId) 只建立一次 gesture 协程，但它捕获的 lambda 引用不跟着重组。
     * rememberUpdatedState 在重组时同步最新值到 .value，协程在回调触发时读 .value 即拿到最新值，不会陷在首次组合的缓存里。
     */

    val currentScaleX = androidx.compose.runtime.rememberUpdatedState(newValue = viewToImageScale)

    val currentSliderPieceWidthPx = androidx.compose.runtime.rememberUpdatedState(newValue = sliderWidthPx)

    val currentCanSubmit = androidx.compose.runtime.rememberUpdatedState(newValue = canSubmit)

    val currentOnSubmit = androidx.compose.runtime.rememberUpdatedState(newValue = onSubmit)

    // 使用最新的滑块宽度限制拖动范围
    fun clampXCurrent(x: Float): Float {
        // displayedImageWidthPx is a state-backed local, so reading it here already gives the
        // current value; only the piece width needs the updated-state wrapper.
        return x.coerceIn(0f, (displayedImageWidthPx - currentSliderPieceWidthPx.value).coerceAtLeast(0f))
    }

    BoxWithConstraints {
        // The dialog takes 85% of the available width, capped at 400dp.
        val dialogWidth = minOf(maxWidth * 0.85f, 400.dp)

        Column(
            modifier = Modifier
                .width(dialogWidth)
                .clip(MyukoTheme.shapes.mediumLarge)
                .background(MyukoTheme.colorScheme.bgColorPage)
                .background(MyukoTheme.colorScheme.bgColorContainer)
                .padding(
                    all = MyukoTheme.paddings.massive
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // 标题
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                SingleText(
                    text = "安全验证",
                    modifier = Modifier.align(Alignment.Center),
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    style = MyukoTheme.typography.titleSmall
                )
                IconButton(
                    modifier = Modifier
                        .size(18.dp)
                        .align(Alignment.CenterEnd),
                    onClick = onDismiss
                ) {
                    Icon(
                        imageVector = AppIcons.close,
                        contentDescription = "Close"
                    )
                }
            }

            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))

            // 背景图片 + 滑块
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f)
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
                    .onSizeChanged {
                        // Read before overwriting, so the old width can rescale the current
                        // position.
                        val previousWidth = displayedImageWidthPx
                        displayedImageWidthPx = it.width
                        containerHeightPx = it.height
                        if (previousWidth != it.width) {
                            // 按当前显示坐标比例换算，避免宽度变化后滑块位置还停在旧像素点。
                            sliderXPx = if (previousWidth > 0) {
                                // Example: width changes from 600 to 300 with the piece at 120 →
                                // 60, then clamped to the new range.
                                clampXCurrent(sliderXPx * it.width / previousWidth)
                            } else {
                                // On the first measure there is no earlier width to scale from, so
                                // the piece starts at the left edge.
                                0f
                            }
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // Keying on reloadKey recreates the image when retry is tapped, so it loads again
                // instead of keeping the failed result.
                key(reloadKey) {
                    AsyncImage(
                        url = state.backgroundImage,
                        contentDescription = "验证背景",
                        modifier = Modifier.fillMaxSize(),
                        placeholder = rememberVectorPainter(AppIcons.imagePlaceholder),
                        contentScale = ContentScale.FillBounds
                    )
                }

                // While idle or reloading, the piece follows the local drag position. Otherwise it
                // is placed at state.x, in image pixels, converted to view pixels. Example: x 100
                // with viewToImageScale 0.5 → 200.
                val tempSliderXPx = when (state) {
                    is CaptchaUiState.ShowingIdle -> sliderXPx
                    is CaptchaUiState.ShowingSucceed -> clampX(state.x / viewToImageScale)
                    is CaptchaUiState.ShowingFail -> clampX(state.x / viewToImageScale)
                    is CaptchaUiState.Verifying -> clampX(state.x / viewToImageScale)
                    is CaptchaUiState.ShowingReloading -> sliderXPx
                }
                // sliderY is in image pixels; it is scaled to the view and clamped so the piece
                // stays inside the box's height.
                val tempSliderYPx = (state.sliderY * imageToViewScale).coerceIn(
                    0f,
                    (containerHeightPx - sliderHeightPx).coerceAtLeast(0f)
                )

                // The piece size is computed in pixels and converted to dp here, so it shrinks and
                // grows with the background.
                Image(
                    painter = sliderPainter,
                    contentDescription = "滑块拼图",
                    modifier = Modifier
                        .offset { IntOffset(tempSliderXPx.toInt(), tempSliderYPx.toInt()) }
                        .size(
                            width = with(density) { sliderWidthPx.toDp() },
                            height = with(density) { sliderHeightPx.toDp() }
                        ),
                    contentScale = ContentScale.FillBounds
                )

                // Tapping resets the piece and bumps reloadKey, which rebuilds both painter
                // requests and the keyed background image.
                if (imageFailed && state is CaptchaUiState.ShowingIdle) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
                            .clickable {
                                sliderXPx = 0f
                                reloadKey += 1
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        SingleText(
                            text = "图片加载失败，点击重新加载",
                            color = MyukoTheme.colorScheme.textAndIconColorAverage,
                            style = MyukoTheme.typography.bodyMedium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(MyukoTheme.paddings.massive))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight)
                    .clip(RoundedCornerShape(trackHeight / 2))
                    .background(MyukoTheme.colorScheme.textAndIconColorDisabled),
                contentAlignment = Alignment.TopStart
            ) {

                // A Box with no width modifier and no content measures to zero width here, so the
                // fill is hidden. Otherwise it spans from the track start to past the thumb,
                // covering its offset, diameter and the padding on both sides.
                val indicatorModifier = if (state is CaptchaUiState.ShowingIdle && !isDragging) {
                    Modifier
                } else {
                    Modifier.width(
                        with(density) { sliderXPx.toDp() } + thumbSize + MyukoTheme.paddings.extraSmall * 2
                    )
                }
                val trackIndicatorHeight = trackHeight
                val trackIndicatorShape = RoundedCornerShape(trackHeight / 2)

                // Result states show fixed text; the idle text depends on dragging and on whether
                // the background has loaded.
                val trackText = when (state) {
                    is CaptchaUiState.ShowingSucceed -> "验证通过"
                    is CaptchaUiState.ShowingFail -> "验证失败"
                    is CaptchaUiState.Verifying -> "验证中"
                    else -> {
                        when {
                            // 拖动时
                            isDragging -> "释放完成验证"
                            !canSubmit -> "图片加载中"
                            else -> "向右拖动滑块完成拼图"
                        }
                    }
                }

                // In a Box, later children draw on top. While dragging, the text is drawn before
                // the fill, so the growing fill covers it; otherwise it is drawn after, on top.
                if (isDragging) {
                    SingleText(
                        text = trackText,
                        modifier = Modifier.align(Alignment.Center),
                        color = MyukoTheme.colorScheme.textAndIconColorAnti,
                        style = MyukoTheme.typography.bodyMedium
                    )
                }

                Box(
                    modifier = indicatorModifier
                        .height(trackIndicatorHeight)
                        .clip(trackIndicatorShape)
                        .background(
                            if (isDragging) MyukoTheme.colorScheme.brandColorActive else MyukoTheme.colorScheme.textAndIconColorBrand
                        )
                )

                // 进度条文字
                if (!isDragging) {
                    SingleText(
                        text = trackText,
                        modifier = Modifier.align(Alignment.Center),
                        color = MyukoTheme.colorScheme.textAndIconColorAnti,
                        style = MyukoTheme.typography.bodyMedium
                    )
                }

                // The thumb is capped at the image width minus its own diameter, which is a
                // different bound from the piece's clamp range.
                val maxSliderX = displayedImageWidthPx - with(density) { thumbSize.toPx() } // 最大可拖动范围
                val thumbX = sliderXPx.coerceAtMost(maxSliderX)

                // 确保滑块会根据 sliderXPx 正确更新位置
                val thumbModifier = Modifier
                    .offset { IntOffset(x = thumbX.toInt(), y = 0) }
                    .padding(MyukoTheme.paddings.extraSmall)
                    .fillMaxHeight()
                    .aspectRatio(1f, false)
                    .clip(CircleShape)
                    .background(MyukoTheme.colorScheme.textAndIconColorAnti)
                    // 只有在 captchaId 发生变化时才重新创建手势检测，避免每次拖动时都重新创建
                    .then(
                        if (state !is CaptchaUiState.ShowingIdle) Modifier
                        else
                            Modifier
                                .pointerInput(
                                    state.captchaId
                                ) {
                                    // Gestures are attached only in the idle state; keying
                                    // pointerInput on captchaId keeps one coroutine across
                                    // recompositions, so callbacks read changing values through
                                    // the updated-state holders.
                                    detectDragGestures(
                                        onDragStart = {
                                            if (currentCanSubmit.value)
                                                isDragging = true
                                        },
                                        onDragEnd = {
                                            isDragging = false
                                            if (!currentCanSubmit.value) {
                                                // Releasing before the background is ready snaps the
                                                // slider back to the start and sends nothing.
                                                sliderXPx = 0f
                                            } else {
                                                // 拖动结束时，使用最新的 sliderXPx 计算并传递提交值
                                                val imageSliderX =
                                                    (sliderXPx * currentScaleX.value).toInt()
                                                // 提交最新的滑块位置
                                                currentOnSubmit.value(
                                                    state.captchaId,
                                                    imageSliderX
                                                )
                                            }
                                        },
                                        onDrag = { change, dragAmount ->
                                            // 更新滑块位置
                                            change.consume()
                                            if (currentCanSubmit.value) {
                                                // Each drag delta moves the piece by the same number
                                                // of view pixels, clamped with the latest piece
                                                // width; nothing moves until canSubmit holds.
                                                sliderXPx =
                                                    clampXCurrent(sliderXPx + dragAmount.x)
                                            }
                                        },
                                        onDragCancel = {
                                            isDragging = false
                                        },
                                    )
                                }
                    )

                Box(
                    modifier = thumbModifier,
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (state is CaptchaUiState.ShowingSucceed) AppIcons.ChallengeSuccess else AppIcons.DoubleArrows,
                        contentDescription = "CaptchaIcon",
                        tint = MyukoTheme.colorScheme.brandColor
                    )
                }
            }
        }
    }
}

/**
 * Builds a Coil request at original size, so the painter's intrinsicSize is the source image's
 * pixel size, which the dialog's scaling depends on. The request is remembered per context, url
 * and reloadKey. The reloadKey memory-cache extra gives each retry its own cache key, so a retry
 * does a fresh load instead of returning a cached result. The error callback is wrapped once per
 * callback instance to fit Coil's State.Error parameter, and the returned painter starts the load.
 */
@Composable
fun rememberCaptchaOriginalSizePainter(
    url: String,
    imageLoader: ImageLoader,
    reloadKey: Int = 0,
    onError: (() -> Unit)? = null,
): Painter {
    val context = LocalPlatformContext.current
    val request = remember(context, url, reloadKey) {
        ImageRequest.Builder(context)
            .data(url)
            .size(coil3.size.Size.ORIGINAL)
            .memoryCacheKeyExtra("captchaReload", reloadKey.toString())
            .build()
    }

    return rememberAsyncImagePainter(
        model = request,
        imageLoader = imageLoader,
        onError = onError?.let { callback -> remember(callback) { { _: AsyncImagePainter.State.Error -> callback() } } },
    )
}
