package com.yy.myuko.feature.videoplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetsController
import com.yy.myuko.feature.videoplayer.ui.sheet.currentPageNameAsState

/** The pages the player's side sheets can show; a page's name is its entry name. */
enum class VideoPreviewSheet {
    AspectRatio,
    Skip,
    Source,
    Speed,
    Episode,
    Danmaku,
    Settings,
    Resolution,
    DanmakuReport,
}

/** Shared look of the side-sheet pages. */
object VideoPreviewSheetDefaults {
    val titleColor = Color.White
    val contentPadding = 16.dp
}

/**
 * Shows the top page of [controller] over the player: the slots go with the pages in the order
 * of [VideoPreviewSheet] (aspect ratio, skip, source, speed, episode, danmaku, settings,
 * resolution). [sheetHeader] draws above a page, given the page's name.
 */
@Composable
fun VideoPreviewSheetDefaults.SideSheets(
    playerControllerState: PlayerControllerState,
    controller: VideoSideSheetsController,
    modifier: Modifier = Modifier,
    aspectRatio: @Composable VideoSideSheetScope.() -> Unit = {},
    skip: @Composable VideoSideSheetScope.() -> Unit = {},
    source: @Composable VideoSideSheetScope.() -> Unit = {},
    speed: @Composable VideoSideSheetScope.() -> Unit = {},
    episode: @Composable VideoSideSheetScope.() -> Unit = {},
    danmaku: @Composable VideoSideSheetScope.() -> Unit = {},
    settings: @Composable VideoSideSheetScope.() -> Unit = {},
    resolution: @Composable VideoSideSheetScope.() -> Unit = {},
    sheetHeader: @Composable (String) -> Unit = {},
) {
    val name = controller.currentPageNameAsState().value
    val page = VideoPreviewSheet.entries.firstOrNull { it.name == name } ?: return
    // An open sheet keeps the controller bars out of the way.
    LaunchedEffect(page) { playerControllerState.hide() }
    Column(modifier) {
        sheetHeader(name)
        when (page) {
            VideoPreviewSheet.AspectRatio -> aspectRatio(controller)
            VideoPreviewSheet.Skip -> skip(controller)
            VideoPreviewSheet.Source -> source(controller)
            VideoPreviewSheet.Speed -> speed(controller)
            VideoPreviewSheet.Episode -> episode(controller)
            VideoPreviewSheet.Danmaku, VideoPreviewSheet.DanmakuReport -> danmaku(controller)
            VideoPreviewSheet.Settings -> settings(controller)
            VideoPreviewSheet.Resolution -> resolution(controller)
        }
    }
}

/** A titled page with a back button, in a side sheet. */
@Composable
private fun SheetPage(title: String, steps: VideoPreviewSheetDefaults, onBack: () -> Unit) {
    SideSheetLayout(onDismissRequest = onBack) {
        Column(Modifier.fillMaxSize().padding(steps.contentPadding)) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = steps.titleColor)
            }
            Text(title, color = steps.titleColor)
        }
    }
}

@Composable
fun SettingsPage(steps: VideoPreviewSheetDefaults = VideoPreviewSheetDefaults, onBack: () -> Unit) =
    SheetPage("设置", steps, onBack)

@Composable
fun DanmakuPage(steps: VideoPreviewSheetDefaults = VideoPreviewSheetDefaults, onBack: () -> Unit) =
    SheetPage("弹幕", steps, onBack)
