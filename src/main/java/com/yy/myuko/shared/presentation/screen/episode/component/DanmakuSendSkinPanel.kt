package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf

/**
 * The skin choice the danmaku send panel offers: [options] to pick from, and [onLockedPick] for a
 * tap on an option the user does not own yet (it goes to the purchase flow).
 */
@Immutable
class DanmakuSendSkinPanel(
    val options: List<DanmakuSkinOption>,
    val onLockedPick: (DanmakuSkinOption) -> Unit,
)

/** The send panel's skin choice; null when there are no skins to offer. */
internal val LocalDanmakuSendSkinPanel = compositionLocalOf<DanmakuSendSkinPanel?> { null }
