package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.LocalLoadingAnimationsEnabled
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.core.ui.foundation.widgets.SkeletonShimmerBandWidth
import com.yy.myuko.core.ui.foundation.widgets.SkeletonShimmerEasing
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

private val LocalHomeSplashOverlayCompleted = compositionLocalOf { false }

private val LocalHomeLoadMoreFooter = compositionLocalOf<HomeLoadMoreFooter?> { null }

private val SkeletonNeutralBase = SkeletonColors.blockLight

private val LocalHomeSkeletonShimmer = staticCompositionLocalOf<HomeSkeletonShimmer?> { null }

@Composable
private fun CategoryContentAnimated(
    state: CategoryContentState,
    model: CategoryContentUiModel?,
    content: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    onRetry: () -> Unit,
) {
    DebugSkeletonHold {
        AnimatedContent(
            targetState = state,
            transitionSpec = MyukoTheme.motionScheme.animatedContent.standard,
            label = "CategoryContent",
            contentKey = { target -> getContentKey(target) },
        ) { target ->
            when (target) {
                is CategoryContentState.Idle,
                is CategoryContentState.Loading,
                -> CategoryLoadingContent()

                is CategoryContentState.Error -> CategoryErrorContent(target.message, onRetry)

                is CategoryContentState.Content -> {
                    // A Content state with a null model shows nothing. The outer model is used, so
                    // content on its way out also renders the latest model.
                    if (model != null) {
                        content(model, model.banners)
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryErrorContent(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // An empty message falls back to the placeholder's default text
        StatusPlaceholder(StatusState.Error(onRetry, message.ifEmpty { null }))
    }
}

@Composable
fun CategoryLoadingContent(modifier: Modifier = Modifier) {
    // Any mode other than Dark gets the light skeleton colors.
    val isDark = LocalActualDarkMode.current == ActualDarkMode.Dark
    val blockColor = SkeletonColors.block(isDark)
    val shimmerColor = SkeletonColors.shimmerOverBlock(isDark)
    // Both branches are typed as State, so the value is only read where the shimmer uses it.
    val progress: State<Float> =
        if (LocalLoadingAnimationsEnabled.current) {
            // Each cycle lasts 1700 ms, a 200 ms delay plus a 1500 ms sweep. Restart jumps
            // straight back to 0 instead of reversing.
            rememberInfiniteTransition("HomeSkeleton").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(1500, 200, SkeletonShimmerEasing),
                    RepeatMode.Restart,
                ),
                label = "HomeSkeletonProgress",
            )
        } else {
            // With animations off, progress stays at 0, so the skeleton shows a fixed frame.
            remember { mutableFloatStateOf(0f) }
        }
    val density = LocalDensity.current
    val originHolder = remember { mutableStateOf(Offset.Zero) }
    val paddingStart = MyukoTheme.paddings.huge
    val paddingEnd = MyukoTheme.paddings.huge
    val paddingTop = MyukoTheme.paddings.medium
    val paddingBottom = MyukoTheme.paddings.large
    // Sweep example at density 1 with a 400 by 800 container: 400 × 0.8192 + 800 × 0.5736 = 327.68
    // + 458.88 = 786.56 px.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Length of the container projected onto the shimmer's diagonal sweep direction
        val sweepLengthPx = with(density) { maxWidth.toPx() } * 0.8192f +
            with(density) { maxHeight.toPx() } * 0.5736f
        val halfBandPx = with(density) { SkeletonShimmerBandWidth.toPx() } / 2f
        // The holder is passed rather than its value, so later position changes reach the shimmer
        // without rebuilding it. Progress is a key because toggling animations swaps in a
        // different State object.
        val shimmer = remember(sweepLengthPx, halfBandPx, blockColor, shimmerColor, progress) {
            HomeSkeletonShimmer(progress, originHolder, sweepLengthPx, halfBandPx, blockColor, shimmerColor)
        }
        val containerWidth = maxWidth
        val containerHeight = maxHeight
        // This is a static local, so a new shimmer recomposes everything under this provider, not
        // only the readers.
        CompositionLocalProvider(LocalHomeSkeletonShimmer provides shimmer) {
            // Position is recorded before the padding is applied, so the origin is the outer
            // corner of the full-size box rather than the padded area.
            Box(
                modifier = Modifier
                    .size(containerWidth, containerHeight)
                    .onGloballyPositioned { coordinates ->
                        originHolder.value = coordinates.positionInRoot()
                    }
                    .padding(
                        start = paddingStart,
                        end = paddingEnd,
                        top = paddingTop,
                        bottom = paddingBottom,
                    ),
            )
        }
    }
}
