package com.yy.myuko.shared.presentation.ad

/** A rectangle in screen pixels; [right] and [bottom] are exclusive. */
data class ScreenRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}

/** Corner of the ad page where the app's own close overlay sits. */
enum class AppCloseOverlayCorner { TopStart }

/** Tag of the app's own close overlay view, so the close-entry scan skips it. */
object AppCloseOverlayMarker

/** Stack sentinel of [walkCloseEntries]: popped once the subtree of a clipped usable entry is done. */
internal object LeftClippedEntryMarker

/** Result of [walkCloseEntries]: the best entry, whether the node budget ran out, and clipping. */
data class CloseEntryWalk(
    val entry: CloseEntryState,
    val truncated: Boolean,
    val usableOnlyClipped: Boolean,
    val visibility: CloseEntryVisibility?,
)

/** Result of scanning an ad page's views for a close entry. */
data class CloseEntryScan(
    val entry: CloseEntryState,
    val hasSurfaceView: Boolean,
    val truncated: Boolean,
    val hasWebView: Boolean,
    val usableOnlyClipped: Boolean,
    val visibility: CloseEntryVisibility?,
)

/**
 * Collects how visible the usable close entries of one walk are ([isCloseEntryFullyVisible] with
 * [fullPx] as the least visible side); entries inside a clipped entry's subtree count as clipped
 * with it. [visibility] is the last usable entry seen.
 */
class CloseEntryVisibilityCollector(private val fullPx: Int) {
    var openClippedEntries: Int = 0
        private set
    var visibility: CloseEntryVisibility? = null
        private set
    private var sawFullyVisible = false
    private var sawClipped = false

    /** True when usable entries were found and every one of them was clipped. */
    val usableOnlyClipped: Boolean
        get() = sawClipped && !sawFullyVisible

    /** Records a usable entry; true when it is fully visible, which ends the walk. */
    fun onUsable(candidate: CloseAffordanceCandidate): Boolean {
        visibility = CloseEntryVisibility(
            visibleWidthPx = candidate.visibleWidthPx,
            visibleHeightPx = candidate.visibleHeightPx,
            fullWidthPx = candidate.widthPx,
            fullHeightPx = candidate.heightPx,
            node = candidate.idName ?: candidate.contentDescription ?: candidate.text,
        )
        if (isCloseEntryFullyVisible(candidate, fullPx) && openClippedEntries == 0) {
            sawFullyVisible = true
            return true
        }
        sawClipped = true
        openClippedEntries++
        return false
    }

    fun onLeftClippedEntry() {
        if (openClippedEntries > 0) openClippedEntries--
    }
}
