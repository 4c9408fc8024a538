/*
 * Shows transient toast messages over the app's content and handles their show, timed hide and
 * dismissal. ToastHost keeps the toast being drawn, an animation state and a job tasker. Requests
 * come from GlobalToaster.events or from the Toaster provided through LocalToaster, and both reach
 * the same showToast lambda. ToastDialog passes the toast to ToastPlatformWindow under a key that
 * changes when the toast's interception flags change. The container, animation and shadow
 * composables plus the layout-specific content composables then draw the toast with a theme-based
 * ToastStyle.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.system.util.MonoTasker
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/**
 * The shadow radius also sets windowShadowMargin, so changing it changes the transparent padding
 * around every toast as well as the blur.
 */
private val TOAST_SHADOW_RADIUS = 8.dp
private val TOAST_SHADOW_COLOR = Color.Black.copy(alpha = 0.07f)
private val TOAST_MAX_WIDTH = 240.dp
private val VERTICAL_ICON_SIZE = 32.dp
private val TOAST_BOTTOM_OFFSET = 64.dp
private val TOAST_TEXT_PADDING = 16.dp
private val TOAST_ICON_HORIZONTAL_PADDING = 20.dp
private val TOAST_ICON_VERTICAL_PADDING = 15.dp
private val TOAST_ICON_SIZE = 30.dp
private val TOAST_ICON_TEXT_GAP = 10.dp
private val TOAST_ICON_TEXT_MAX_WIDTH = 190.dp
/**
 * ToastFullscreenContainer subtracts the shadow margin from this, and ToastContainerImpl adds it
 * back. With the defaults that is 16dp - 8dp = 8dp outer padding plus 8dp shadow padding, so the
 * card edge stays 16dp from the safe area.
 */
val TOAST_SCREEN_HORIZONTAL_MARGIN = 16.dp
/**
 * Converted to pixels in ToastAnimatedContent. A positive offset makes the toast start this far
 * below its final place and slide up into it.
 */
private val TOAST_ENTER_SLIDE = 8.dp

@Composable
fun ToastHost(
    style: ToastStyle = ToastDefaults.ToastStyle,
    content: @Composable () -> Unit,
) {
    // Stays non-null while the exit animation runs, so the toast keeps its content as it fades.
    // The effect watching visibleState clears it.
    var renderedToast by remember { mutableStateOf<Toast?>(null) }
    // Used as the key around ToastPlatformWindow, so bumping it makes that composable be built
    // from scratch.
    var dialogGeneration by remember { mutableStateOf(0) }
    // Starts as null, so the first toast always differs and bumps the generation. For example, a
    // first toast with both flags set gives 3, and the generation goes from 0 to 1.
    var dialogProperties by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val toastJob = remember(scope) { MonoTasker(scope) }
    val visibleState = remember { MutableTransitionState(false) }
    // The lambda captures the state delegates, so it reads and writes the current values even
    // though it is remembered only once per toastJob.
    val showToast: (Toast) -> Unit = remember(toastJob) {
        { nextToast ->
            toastJob.cancel()
            // Bit flags: 1 = intercept outside click, 2 = intercept back press.
            val nextProperties = (if (nextToast.config.interceptOutsideClick) 1 else 0) or
                (if (nextToast.config.interceptBackPress) 2 else 0)
            // The generation changes only when the flag bits differ. Back-to-back toasts with the
            // same flags reuse the existing window and simply swap content.
            if (dialogProperties != nextProperties) {
                dialogGeneration++
                dialogProperties = nextProperties
            }
            renderedToast = nextToast
            // Setting the target to true on an already shown or fading toast sends the transition
            // back toward visible instead of starting a second one.
            visibleState.targetState = true
            ToastShown.report(nextToast)
            // A null duration schedules no hide, so the toast stays until a null event reaches
            // dismissToast.
            nextToast.resolveToastDuration()?.let { duration ->
                toastJob.launch {
                    delay(duration)
                    // Only the target flips here. The toast itself is cleared later by the idle
                    // effect, after the fade-out has finished.
                    visibleState.targetState = false
                }
            }
        }
    }
    // Acts only when the rendered toast has no duration, or when no toast is shown at all. Timed
    // toasts ignore dismissal and finish their own delay. Because renderedToast becomes null at
    // once, ToastContent draws nothing while the container fades.
    val dismissToast = remember(toastJob) {
        {
            if (renderedToast?.duration == null) {
                toastJob.cancel()
                renderedToast = null
                visibleState.targetState = false
            }
        }
    }
    // Keyed on all three transition values, so it runs again at every animation step. It clears
    // the toast only once the transition has settled hidden.
    LaunchedEffect(visibleState.isIdle, visibleState.currentState, visibleState.targetState) {
        if (visibleState.isIdle && !visibleState.currentState) {
            renderedToast = null
        }
    }
    // Runs for the lifetime of the host. A null event means dismiss, and any other event shows
    // that toast.
    LaunchedEffect(Unit) {
        GlobalToaster.events.collect { toast ->
            if (toast != null) showToast(toast) else dismissToast()
        }
    }
    // Has no remember keys because showToast stays the same object as long as the scope and tasker
    // do.
    val toaster = remember {
        object : Toaster {
            override fun show(toast: Toast) {
                showToast(toast)
            }
        }
    }

    CompositionLocalProvider(LocalToaster provides toaster) {
        Box(contentAlignment = Alignment.TopStart) {
            content()
            // Placed after content in the Box, so it draws above the app's content.
            ToastDialog(
                toast = renderedToast,
                dialogGeneration = dialogGeneration,
                visibleState = visibleState,
                style = style
            )
        }
    }
}

@Composable
private fun ToastDialog(
    toast: Toast?,
    dialogGeneration: Int,
    visibleState: MutableTransitionState<Boolean>,
    style: ToastStyle = ToastDefaults.ToastStyle,
) {
    // Skips composition only when nothing is shown and the animation is settled. A null toast with
    // a running exit still composes, so the fade can finish.
    if (toast == null && visibleState.isIdle) return

    key(dialogGeneration) {
        ToastPlatformWindow(
            toast = toast,
            position = toast?.position ?: ToastPosition.Center,
            visibleState = visibleState,
            style = style,
        ) {
            ToastContent(toast = toast, style = style)
        }
    }
}

@Composable
fun ToastFullscreenContainer(
    position: ToastPosition,
    visibleState: MutableTransitionState<Boolean>,
    style: ToastStyle = ToastDefaults.ToastStyle,
    content: @Composable () -> Unit,
) {
    // The AnimatedVisibility lambda may outlive this composition pass, so it reads the latest
    // content through updated state.
    val currentContent by rememberUpdatedState(content)
    val alignment = when (position) {
        ToastPosition.Top -> Alignment.TopCenter
        ToastPosition.Center -> Alignment.Center
        ToastPosition.Bottom -> Alignment.BottomCenter
    }
    val windowShadowMargin = style.windowShadowMargin
    // The shadow margin is subtracted because ToastContainerImpl pads by it again. With the
    // defaults, the bottom gets 64dp - 8dp = 56dp plus 8dp, so the card sits 64dp above the safe
    // area or keyboard. The coercion keeps a margin larger than the offset from making the padding
    // negative.
    val verticalOffset = when (position) {
        ToastPosition.Top -> PaddingValues(
            top = (style.padding - windowShadowMargin).coerceAtLeast(0.dp)
        )
        ToastPosition.Center -> PaddingValues()
        ToastPosition.Bottom -> PaddingValues(
            bottom = (style.bottomOffset - windowShadowMargin).coerceAtLeast(0.dp)
        )
    }
    // Safe-drawing insets and IME padding are applied before the position offsets, so the offsets
    // are measured from the visible area above system bars and the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(MyukoWindowInsets.safeDrawing)
            .imePadding()
            .padding(verticalOffset)
            .padding(
                horizontal = (TOAST_SCREEN_HORIZONTAL_MARGIN - windowShadowMargin).coerceAtLeast(0.dp)
            ),
        contentAlignment = alignment
    ) {
        ToastAnimatedContent(
            visibleState = visibleState,
            style = style,
            content = currentContent
        )
    }
}

@Composable
fun ToastAnimatedContent(
    visibleState: MutableTransitionState<Boolean>,
    style: ToastStyle = ToastDefaults.ToastStyle,
    content: @Composable () -> Unit,
) {
    val currentContent by rememberUpdatedState(content)
    val slideOffsetPx = with(LocalDensity.current) { TOAST_ENTER_SLIDE.roundToPx() }
    // Entry fades and slides up over 200ms, and exit only fades over 200ms, both with the same
    // easing.
    AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing)) +
            slideInVertically(
                animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing)
            ) { slideOffsetPx },
        exit = fadeOut(animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing)),
    ) {
        ToastContainerImpl(style = style) {
            currentContent()
        }
    }
}

@Composable
private fun ToastContainerImpl(
    style: ToastStyle = ToastDefaults.ToastStyle,
    content: @Composable () -> Unit,
) {
    val windowShadowMargin = style.windowShadowMargin
    // The maxWidth limit applies to the inner card, so the transparent margin adds to it rather
    // than eating into it.
    Box(
        modifier = Modifier.padding(windowShadowMargin),
        contentAlignment = Alignment.TopStart
    ) {
        // The shadow is drawn before the background with the same shape, so it sits behind the
        // filled card and follows its corners.
        Box(
            modifier = Modifier
                .widthIn(max = style.maxWidth)
                .dropShadow(
                    shape = style.shape,
                    shadow = Shadow(
                        radius = style.shadowRadius,
                        color = style.shadowColor
                    )
                )
                .background(style.containerColor, style.shape)
                .testTag("toast_container"),
            contentAlignment = Alignment.TopStart
        ) {
            ToastContainerContent(style = style, content = content)
        }
    }
}

@Composable
private fun ToastContainerContent(
    style: ToastStyle,
    content: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // Text inside the toast that sets no style of its own picks up these values. The
        // icon-and-text branch overrides them with iconTextStyle.
        CompositionLocalProvider(
            LocalTextStyle provides style.contentTextStyle,
            LocalContentColor provides style.contentColor,
        ) {
            content()
        }
    }
}

/**
 * Returns the default toast style.
 */
val ToastDefaults.ToastStyle: ToastStyle
    /**
     * Defined as a composable getter because every colour, typography, shape and padding value is
     * read from MyukoTheme during composition.
     */
    @Composable
    get() = ToastStyle(
        containerColor = MyukoTheme.colorScheme.bgColorToast,
        contentTextStyle = MyukoTheme.typography.bodyLarge.copy(
            color = MyukoTheme.colorScheme.textAndIconColorToast
        ),
        contentColor = MyukoTheme.colorScheme.textAndIconColorToast,
        shape = MyukoTheme.shapes.smallMedium,
        padding = MyukoTheme.paddings.colossal,
        shadowRadius = TOAST_SHADOW_RADIUS,
        shadowColor = TOAST_SHADOW_COLOR,
        maxWidth = TOAST_MAX_WIDTH,
        maxLines = 2,
        bottomOffset = TOAST_BOTTOM_OFFSET,
        textContentPadding = PaddingValues(TOAST_TEXT_PADDING),
        iconContentPadding = PaddingValues(
            horizontal = TOAST_ICON_HORIZONTAL_PADDING,
            vertical = TOAST_ICON_VERTICAL_PADDING
        ),
        iconSize = TOAST_ICON_SIZE,
        iconTextGap = TOAST_ICON_TEXT_GAP,
        iconTextMaxWidth = TOAST_ICON_TEXT_MAX_WIDTH,
        iconTextStyle = MyukoTheme.typography.bodyMedium.copy(
            color = MyukoTheme.colorScheme.textAndIconColorToast,
            fontWeight = FontWeight.Medium
        )
    )

/**
 * Returns the transparent window margin required to keep the toast shadow untruncated.
 */
val ToastStyle.windowShadowMargin: Dp get() =
    shadowRadius.coerceAtLeast(0.dp)

@Composable
private fun ToastContent(
    toast: Toast?,
    style: ToastStyle,
) {
    // Reads the latest toast through updated state, so recompositions inside the window show the
    // current toast. A null toast draws nothing.
    val latestToast by rememberUpdatedState(toast)
    when (val currentToast = latestToast) {
        null -> Unit
        is Toast.IconText -> LayoutAwareToastContent(
            layout = currentToast.layout,
            content = currentToast.icon,
            text = currentToast.text,
            style = style
        )
        is Toast.Icon -> LayoutAwareToastContent(
            layout = currentToast.layout,
            content = currentToast.icon,
            text = null,
            style = style
        )
        is Toast.Text -> LayoutAwareToastContent(
            layout = currentToast.layout,
            content = null,
            text = currentToast.text,
            style = style
        )
    }
}

@Composable
private fun LayoutAwareToastContent(
    layout: ToastLayout,
    content: (@Composable () -> Unit)? = null,
    text: String? = null,
    style: ToastStyle = ToastDefaults.ToastStyle,
) {
    // The vertical layout takes no style. It uses theme paddings, a fixed 180dp width and three
    // lines regardless of ToastStyle.
    when (layout) {
        ToastLayout.Horizontal -> HorizontalToastContent(
            content = content,
            text = text,
            style = style
        )
        ToastLayout.Vertical -> VerticalToastContent(
            content = content,
            text = text
        )
    }
}

@Composable
private fun HorizontalToastContent(
    content: (@Composable () -> Unit)? = null,
    text: String?,
    style: ToastStyle = ToastDefaults.ToastStyle,
) {
    // A text-only toast uses the uniform text padding. Any icon switches to the icon padding,
    // which is wider horizontally (20dp by 15dp with the defaults).
    Row(
        modifier = Modifier.padding(
            if (content == null) style.textContentPadding else style.iconContentPadding
        ),
        horizontalArrangement = Arrangement.spacedBy(style.iconTextGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content?.let {
            Box(
                modifier = Modifier
                    .size(style.iconSize)
                    .testTag("toast_icon"),
                contentAlignment = Alignment.Center,
            ) {
                it()
            }
        }

        // Null or blank text draws nothing, leaving an icon-only toast with just its icon box.
        if (!text.isNullOrBlank()) {
            // Text alone is centred and styled from the container's LocalTextStyle. Beside an
            // icon, it uses iconTextStyle and is capped at iconTextMaxWidth (190dp by default),
            // which keeps the 30dp icon and the 10dp gap within the 240dp card.
            if (content == null) {
                Text(
                    text = text,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = style.maxLines,
                )
            } else {
                Text(
                    text = text,
                    modifier = Modifier.widthIn(max = style.iconTextMaxWidth),
                    style = style.iconTextStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = style.maxLines,
                )
            }
        }
    }
}

@Composable
private fun VerticalToastContent(
    content: (@Composable () -> Unit)? = null,
    text: String?,
) {
    // The icon's extra horizontal padding and the 180dp cap shape a narrow, centred column of icon
    // above text.
    Column(
        modifier = Modifier
            .padding(MyukoTheme.paddings.huge)
            .widthIn(max = 180.dp),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content?.let {
            Box(
                modifier = Modifier
                    .padding(horizontal = MyukoTheme.paddings.extraColossal)
                    .size(VERTICAL_ICON_SIZE),
                contentAlignment = Alignment.Center
            ) {
                it()
            }
        }
        if (!text.isNullOrBlank()) {
            Text(
                text = text,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }
    }
}

/** Same style as [ToastDefaults.ToastStyle]. */
val ToastDefaults.toastStyle: ToastStyle
    /**
     * Both this getter and the ToastStyle getter would compile to getToastStyle on the JVM.
     * Renaming this one avoids the signature clash.
     */
    @JvmName("toastStyleOf")
    @Composable
    get() = ToastStyle
