/*
 * Holds the Compose-observable state of the danmaku popup menu. showMenu toggles the pause flag on
 * the gesture target and, if a danmaku is now paused, records the tapped danmaku, the click point
 * and the bubble position. onItemClick sends menu clicks to the item, bound to that danmaku, and
 * reset clears the current target. The popup counts as visible only after showMenu has recorded a
 * position and a danmaku while the target still reports a paused id.
 */
package com.yy.myuko.feature.danmaku.interaction

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.ui.DanmakuGestureTarget

/**
 * 弹幕菜单浮层状态：命中点击后显示 / 隐藏菜单。
 *
 * 菜单是否显示取决于 [DanmakuGestureTarget] 当前暂停的弹幕 id，本类只记录菜单定位与目标弹幕。
 *
 * 位置约定（Y 轴 top-based）：
 * - [pausedDanmakuOffset]：菜单气泡位置，点击时由 calculatePopupPosition 算出。
 * - [pausedClickOffset]：本次点击位置。
 * - [lockedOffset] / [lockedClickOffset]：最近一次显示菜单时的气泡位置与点击位置，[reset] 不会清除。
 */
@Stable
class DanmakuMenuHostState {
    /**
     * Backing fields are private and exposed through getters, so only showMenu and reset write
     * them.
     */
    private var _pausedDanmakuOffset by mutableStateOf<Offset?>(null)
    val pausedDanmakuOffset: Offset? get() = _pausedDanmakuOffset

    /**
     * 气泡尾巴的朝向标志：`true` 表示气泡在点击位置下方（尾巴在气泡顶），
     * `false` 表示气泡在点击位置上方（尾巴在气泡底）。
     *
     * 由 showMenu 时根据 popup_y >= clickY（top-based 气泡 y 值更大说明处于下方）推导出来。
     */
    private var _isTailOnTop by mutableStateOf(true)
    val isTailOnTop: Boolean get() = _isTailOnTop

    /** 当前暂停时的弹幕 info（供菜单项回调 onClick 使用）。 */
    private var _pausedDanmaku by mutableStateOf<DanmakuInfo?>(null)
    val pausedDanmaku: DanmakuInfo? get() = _pausedDanmaku

    /**
     * The setter is internal, and reset puts it back to false.
     */
    var isPressed by mutableStateOf(false)
        internal set
    private var _pausedClickOffset by mutableStateOf<Offset?>(null)
    val pausedClickOffset: Offset? get() = _pausedClickOffset

    /**
     * reset leaves the locked values untouched, so they keep the last shown positions after the
     * menu is cleared.
     */
    private var _lockedOffset by mutableStateOf<Offset?>(null)
    val lockedOffset: Offset? get() = _lockedOffset

    private var _lockedClickOffset by mutableStateOf<Offset?>(null)
    val lockedClickOffset: Offset? get() = _lockedClickOffset

    /**
     * All three must be non-null, so after reset this returns false even if the target still
     * reports a paused id.
     */
    fun isPopUpVisible(state: DanmakuGestureTarget): Boolean =
        state.pausedDanmakuId != null && _pausedDanmakuOffset != null && _pausedDanmaku != null

    /**
     * 处理命中的一次点击：
     * 1. 通过 [DanmakuGestureTarget.toggleDanmakuPaused] 反转暂停标志，再读取当前暂停 id；
     * 2. 暂停状态下记录 offset / info，供菜单层和定位消费。
     */
    fun showMenu(
        state: DanmakuGestureTarget,
        tap: DanmakuTap,
        hostWidthPx: Float,
        hostLeftPx: Float,
        hostHeightPx: Float,
        hostTopPx: Float,
        tapEdgeMargin: Float,
    ) {
        // The toggle runs before the id is read, so tapping the already paused danmaku unpauses
        // it. The id then becomes null and the method returns, leaving the earlier offsets in
        // place.
        state.toggleDanmakuPaused(tap.danmaku.id)
        if (state.pausedDanmakuId == null) {
            danmakuTapDiagLog.i { "dm_menu_toggle_off id=${tap.danmaku.id}" }
            return
        }
        _pausedDanmaku = tap.danmaku
        _pausedClickOffset = tap.clickOffset
        val popupPos = calculatePopupPosition(
            tap.clickOffset,
            hostWidthPx,
            hostLeftPx,
            hostHeightPx,
            hostTopPx,
            tap.danmakuHeightPx,
            tapEdgeMargin,
        )
        // 决定气泡尾巴朝向（top-based：popup_y >= clickY 说明 popup 在下方，
        // 尾巴应该在气泡顶，即 isTailOnTop = true；反之 false）。
        _pausedDanmakuOffset = popupPos
        _lockedOffset = popupPos
        _lockedClickOffset = tap.clickOffset
        // With click y=300, popup y=340 gives true (bubble below, tail on top), while popup y=220
        // gives false. Equal y counts as below.
        _isTailOnTop = popupPos.y >= tap.clickOffset.y
        danmakuTapDiagLog.i {
            "dm_menu_show id=${tap.danmaku.id}" +
                " click=(${tap.clickOffset.x},${tap.clickOffset.y})" +
                " popup_y=${popupPos.y} host=${hostWidthPx}x$hostHeightPx"
        }
    }


    /**
     * 菜单项点击分发：没有暂停的目标弹幕时丢弃本次点击，否则以 [DanmakuMenuActionsImpl]
     * 和目标弹幕调用菜单项的 onClick。
     */
    fun onItemClick(state: DanmakuGestureTarget, item: DanmakuMenuItem) {
        // The local copy lets the null check smart-cast.
        val danmaku = _pausedDanmaku
        if (danmaku == null) {
            danmakuTapDiagLog.i { "dm_menu_item_drop key=${item.key} reason=no_target" }
            return
        }
        danmakuTapDiagLog.i { "dm_menu_item key=${item.key} id=${danmaku.id}" }
        // Each click builds a new DanmakuMenuActionsImpl bound to the paused danmaku's id.
        item.onClick.invoke(DanmakuMenuActionsImpl(state, danmaku.id), danmaku)
    }

    /**
     * This does not touch isTailOnTop or the locked offsets, and it does not unpause the gesture
     * target.
     */
    fun reset() {
        _pausedDanmakuOffset = null
        _pausedDanmaku = null
        _pausedClickOffset = null
        isPressed = false
    }
}
