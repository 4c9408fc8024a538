/*
 * Supplies small private composable pieces: empty slot bodies, fixed text labels, icons carrying
 * accessibility descriptions, and two side-sheet pages. The sheet pages run inside
 * VideoSideSheetScope, pass VideoPreviewSheetDefaults to SettingsPage or DanmakuPage as their
 * steps, and route the page's back action to the scope's goBack.
 */
package com.yy.myuko.feature.videoplayer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.yy.myuko.core.ui.foundation.icons.filled.Forward30
import com.yy.myuko.core.ui.foundation.icons.rounded.DisplaySettings
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope

@Composable
private fun emptyBody() {
}

@Composable
private fun videoTitleLabel() {
    Text(text = "Video Title")
}

@Composable
private fun forward30Icon() {
    // The contentDescription is the text that accessibility services announce for the icon.
    Icon(imageVector = Icons.Default.Forward30, contentDescription = "快进 30 秒")
}

@Composable
private fun dataSourceIcon() {
    Icon(imageVector = Icons.Rounded.DisplaySettings, contentDescription = "数据源")
}

@Composable
private fun settingsIcon() {
    Icon(imageVector = Icons.Rounded.Settings, contentDescription = "设置")
}

@Composable
private fun RowScope.emptyRowBody() {
}

@Composable
private fun VideoSideSheetScope.settingsSheet() {
    val defaults = VideoPreviewSheetDefaults
    // Keyed on the scope, so the same back callback is kept across recompositions and rebuilt only
    // when a different scope instance is supplied.
    val onBack = remember(this) { { goBack() } }
    SettingsPage(steps = defaults, onBack = onBack)
}

@Composable
private fun VideoSideSheetScope.danmakuSheet() {
    val defaults = VideoPreviewSheetDefaults
    // Same keyed callback as the settings sheet, so back from this page also returns through
    // goBack.
    val onBack = remember(this) { { goBack() } }
    DanmakuPage(steps = defaults, onBack = onBack)
}

@Composable
private fun VideoSideSheetScope.emptySheetBody() {
}

@Composable
private fun settingsLabel() {
    Text("Settings")
}

@Composable
private fun closeIcon() {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭")
}

@Composable
private fun settingsLabelAlt() {
    Text("Settings")
}

@Composable
private fun danmakuLabel() {
    Text("Danmaku")
}

@Composable
private fun closeIconAlt() {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭")
}

@Composable
private fun danmakuLabelAlt() {
    Text("Danmaku")
}
