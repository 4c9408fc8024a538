/*
 * Keeps a single current player tip in Compose state and draws it through a host composable.
 * Callers post tips with `show` or its shortcuts, each of which replaces the current tip with one
 * carrying a new id. `PlayerTipHost` attaches itself while composed, runs `onShown`, waits the
 * tip's duration and then dismisses it by id, so the timeout of a replaced tip does nothing.
 * Dismissal clears the tip before running its `onClose`, and the action label dismisses through
 * the same path after running its action.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlinx.coroutines.delay

/** Where a player tip shows: above the bottom bar, or in the middle of the video. */
enum class PlayerTipPosition { Bottom, Center }

/** Which player form a tip host sits in. */
enum class PlayerTipMode { Embedded, LandscapeFull }

/** A tip shown on two lines: [lead] on the first, "[action][target]" on the second. */
@Immutable
data class PlayerTipTwoLine(val lead: String, val action: String, val target: String)

/**
 * Default tip lifetime in milliseconds.
 */
private const val PLAYER_TIP_DEFAULT_MS = 3000L
/**
 * Lifetime used by `showShort` and `showCenter` for brief confirmations.
 */
private const val PLAYER_TIP_SHORT_MS = 1500L

/**
 * The queue-less tip slot over the player: a new tip replaces the current one. Tips are only
 * drawn while a [PlayerTipHost] is composed ([hasHost]).
 */
@Stable
class PlayerTipController {
    /**
     * Ids start at 1 and only grow, so each tip gets a fresh id even when its text repeats; stale
     * timeouts and dismissals are told apart by this id.
     */
    private var nextId = 1L
    /**
     * A count rather than a flag, because more than one host may be composed at once; it is
     * snapshot state, so readers of `hasHost` recompose when it changes.
     */
    private var hostCount by mutableIntStateOf(0)

    /**
     * Snapshot state, so hosts reading it recompose when a tip is shown or cleared; only `show`
     * and `dismiss` write it.
     */
    var current: PlayerTip? by mutableStateOf(null)
        private set

    /**
     * `show` does not check this, so a tip posted with no host stays current until a host
     * composes, shows it and times it out.
     */
    val hasHost: Boolean get() = hostCount > 0

    /**
     * Each call replaces the current tip without running the old one's `onDismiss`; a later
     * `dismiss` of the old id finds a different tip and returns, so that callback never runs.
     */
    fun show(
        text: String,
        durationMillis: Long = PLAYER_TIP_DEFAULT_MS,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
        onShown: (() -> Unit)? = null,
        position: PlayerTipPosition = PlayerTipPosition.Bottom,
        compactText: String? = null,
        twoLine: PlayerTipTwoLine? = null,
        wrapText: Boolean = false,
    ) {
        // `nextId++` hands out the current id and then advances it; the first tip gets id 1.
        current = PlayerTip(
            id = nextId++,
            text = text,
            position = position,
            durationMs = durationMillis,
            actionLabel = actionLabel,
            onAction = onAction,
            onClose = onDismiss,
            onShown = onShown,
            compactText = compactText,
            twoLine = twoLine,
            wrapText = wrapText,
        )
    }

    fun showShort(text: String) = show(text, durationMillis = PLAYER_TIP_SHORT_MS)

    /**
     * Same short lifetime as `showShort`, but placed in the middle of the video.
     */
    fun showCenter(text: String) = show(text, durationMillis = PLAYER_TIP_SHORT_MS, position = PlayerTipPosition.Center)

    /** Danmaku send/fold feedback; a blank message shows nothing. */
    fun showDanmakuTip(text: String?) {
        // Null, empty and whitespace-only texts are dropped, so no empty bubble appears and the
        // current tip is kept.
        if (!text.isNullOrBlank()) show(text)
    }

    /** Drops the tip [id] if it is still the current one, reporting its close. */
    fun dismiss(id: Long) {
        val tip = current ?: return
        // An id that is no longer current means the tip was replaced; e.g. once tip 3 is replaced
        // by tip 4, `dismiss(3)` returns and tip 4 stays.
        if (tip.id != id) return
        // Cleared before `onClose` runs, so a callback that shows a new tip is not wiped out by
        // this assignment.
        current = null
        tip.onClose?.invoke()
    }

    /**
     * Called only from `PlayerTipHost`'s DisposableEffect, paired with `detachHost` on dispose,
     * which keeps the count balanced.
     */
    internal fun attachHost() { hostCount++ }

    internal fun detachHost() { hostCount-- }
}

/**
 * A static local: swapping the provided controller recomposes everything under the provider, not
 * only its readers.
 */
val LocalPlayerTipController = staticCompositionLocalOf { PlayerTipController() }

/**
 * Uses the default 3000 ms bottom tip; the speed prints with Float's toString, e.g. 1.5f gives
 * "1.5x" and 2f gives "2.0x".
 */
fun PlayerTipController.showSpeedChanged(speed: Float) {
    show("已切换至${speed}x倍速")
}

/** Top inset of the tip layer: under the top bar when it is shown, with a form-specific gap. */
fun playerTipTopOffset(mode: PlayerTipMode, topBarBottom: Dp): Dp = when (mode) {
    // With the top bar ending at 40.dp, the embedded tip layer starts at 48.dp.
    PlayerTipMode.Embedded -> topBarBottom + 8.dp
    // With the same 40.dp bar, the landscape tip layer starts at 56.dp.
    PlayerTipMode.LandscapeFull -> topBarBottom + 16.dp
}

/** Draws [controller]'s current tip and times it out. */
@Composable
fun PlayerTipHost(
    controller: PlayerTipController,
    topOffset: Dp,
    enabled: Boolean,
    controlsVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the controller, so switching controllers detaches from the old one before attaching
    // to the new one.
    DisposableEffect(controller) {
        controller.attachHost()
        onDispose { controller.detachHost() }
    }
    val tip = controller.current
    // Keyed on the id, so a new tip cancels the old delay and restarts the timer, while
    // recomposing with the same tip does not.
    LaunchedEffect(tip?.id) {
        // When the tip becomes null, the effect restarts only to stop here.
        val shown = tip ?: return@LaunchedEffect
        // Each composed host runs its own effect, so with two hosts `onShown` runs twice; the
        // second `dismiss` is ignored because the tip is already gone.
        shown.onShown?.invoke()
        // `enabled` does not pause this timer, so a tip shown while the host is disabled still
        // expires unseen after its duration.
        delay(shown.durationMs)
        controller.dismiss(shown.id)
    }
    // `topOffset` keeps the tip layer below the top bar, so Center means the middle of the area
    // under it.
    Box(modifier = modifier.fillMaxSize().padding(top = topOffset)) {
        // The bottom padding lifts tips above the controls: 56.dp while the controls are visible
        // and 12.dp otherwise. It applies to centered tips as well, nudging them up.
        AnimatedVisibility(
            visible = enabled && tip != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(
                if (tip?.position == PlayerTipPosition.Center) Alignment.Center else Alignment.BottomStart,
            ).padding(start = 12.dp, bottom = if (controlsVisible) 56.dp else 12.dp),
        ) {
            // During the exit fade the tip is already null, so the content composes nothing and
            // the fade has nothing left to show.
            val shown = tip ?: return@AnimatedVisibility
            Row(
                modifier = Modifier
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `twoLine` takes precedence over `text`; either it or `wrapText` allows two
                // lines, otherwise the text is held to one.
                val line = shown.twoLine
                Text(
                    text = if (line != null) "${line.lead}\n${line.action}${line.target}" else shown.text,
                    color = Color.White,
                    style = MyukoTheme.typography.bodySmall,
                    maxLines = if (shown.wrapText || line != null) 2 else 1,
                )
                val label = shown.actionLabel
                val action = shown.onAction
                // The action appears only when both a label and a callback are set.
                if (label != null && action != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = label,
                        color = MyukoTheme.colorScheme.brandColor,
                        style = MyukoTheme.typography.bodySmall,
                        modifier = Modifier.clickable {
                            // The action runs before the dismiss. If the action shows a new tip,
                            // the dismiss finds a different id, so it neither clears that tip nor
                            // runs the old `onClose`.
                            action()
                            controller.dismiss(shown.id)
                        },
                    )
                }
            }
        }
    }
}
