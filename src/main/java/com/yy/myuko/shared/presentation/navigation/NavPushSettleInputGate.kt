package com.yy.myuko.shared.presentation.navigation

import kotlin.math.max

/**
 * Time-windowed input freeze around nav pushes.
 *
 * ## The rule
 * 1. A **settle window** `[T, T + settleMs)` opens when a push fires.
 * 2. While the window is open, pointer-downs are allowed **only inside the anchor
 *    circle** — `distance(down, (anchorX, anchorY)) <= radius`. The anchor is the
 *    trigger-window down that caused the push, so the button the user actually
 *    aimed at stays tappable along the whole transition.
 *    The gate records the down position itself; callers pass the radius.
 * 3. The window **extends** (`end = max(end, down.time + streakGapMs)`) on an
 *    allowed down, so a rapid tap run (anchor-button double-tap included) does
 *    not re-freeze between taps.
 * 4. A push is a **trigger** only when there was a recent down:
 *    `0 <= now - lastDownAtMillis <= triggerWindowMs`.
 * 5. A trigger sets the anchor to the last down and opens a fresh window.
 */
class NavPushSettleInputGate(
    private val settleMs: Long = 500,
    private val streakGapMs: Long = 400,
    private val triggerWindowMs: Long = 600,
    private val nowMillis: () -> Long,
) {
    private val lock = Any()
    private var anchorX = 0f
    private var anchorY = 0f
    private var startMillis = 0L
    private var endMillis = 0L
    private var lastDownX = 0f
    private var lastDownY = 0f
    private var lastDownAtMillis = 0L
    /**
     * Stays false until the first down; until then onPush never opens a window.
     */
    private var hasLastDown = false

    /** @return `true` if this pointer-down should be dispatched to content. */
    fun onPointerDown(lastDownX: Float, lastDownY: Float, radius: Float): Boolean {
        val now = nowMillis()
        return synchronized(lock) {
            hasLastDown = true
            this.lastDownX = lastDownX
            this.lastDownY = lastDownY
            // Every down is recorded, allowed or not, so a blocked tap can still anchor the next
            // push.
            lastDownAtMillis = now
            // The window is half-open, so a down exactly at endMillis is blocked. With both bounds
            // at 0 initially, no window is open.
            val inWindow = now >= startMillis && now < endMillis
            val dx = lastDownX - anchorX
            val dy = lastDownY - anchorY
            // Comparing squared distances avoids a square root.
            val inAnchor = dx * dx + dy * dy <= radius * radius
            if (inWindow && inAnchor) {
                // Example: the window ends at 1500 and an allowed down at 1300 moves the end to
                // 1700. The end is never moved earlier here.
                endMillis = max(endMillis, now + streakGapMs)
                true
            } else {
                !inWindow
            }
        }
    }

    /** Records a nav push and possibly opens a settle window. */
    fun onPush() {
        val now = nowMillis()
        synchronized(lock) {
            // Example: a down at 1000 makes pushes up to 1600 triggers. A push that is not a
            // trigger leaves any open window unchanged.
            if (!hasLastDown || now - lastDownAtMillis !in 0..triggerWindowMs) return@synchronized
            anchorX = lastDownX
            anchorY = lastDownY
            startMillis = now
            // A trigger replaces the end outright, even one a tap run had pushed later.
            endMillis = now + settleMs
        }
    }
}
