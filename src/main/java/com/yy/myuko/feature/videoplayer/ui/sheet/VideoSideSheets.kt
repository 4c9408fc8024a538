package com.yy.myuko.feature.videoplayer.ui.sheet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** What a page shown in the side sheets can do: go back to the page under it (or close). */
@Stable
interface VideoSideSheetScope {
    fun goBack()
}

/**
 * The stack of side-sheet pages, by name. [navigateTo] opens a page on top, [goBack] drops the
 * top one, [closeSideSheet] drops them all.
 */
@Stable
class VideoSideSheetsController : VideoSideSheetScope {
    private val pages = mutableStateListOf<String>()

    val currentPageName: String? get() = pages.lastOrNull()

    val hasPage: Boolean get() = pages.isNotEmpty()

    fun navigateTo(page: Enum<*>) = navigateTo(page.name)

    fun navigateTo(pageName: String) {
        pages.remove(pageName)
        pages.add(pageName)
    }

    override fun goBack() {
        if (pages.isNotEmpty()) pages.removeAt(pages.lastIndex)
    }

    fun closeSideSheet() = pages.clear()
}

@Composable
fun rememberVideoSideSheetsController(): VideoSideSheetsController = remember { VideoSideSheetsController() }

@Composable
fun VideoSideSheetsController.hasPageAsState(): State<Boolean> =
    remember(this) { derivedStateOf { hasPage } }

/** The top page's name; "" when no page is open. */
@Composable
fun VideoSideSheetsController.currentPageNameAsState(): State<String> =
    remember(this) { derivedStateOf { currentPageName.orEmpty() } }

/**
 * A sheet on the right edge over the player. A tap outside it calls [onDismissRequest]
 * ([onClose] when given). [visible] false leaves out the dim scrim behind the sheet;
 * [slotBottomInset] keeps the sheet's content clear of a bar at the bottom.
 */
@Composable
fun SideSheetLayout(
    onDismissRequest: () -> Unit = {},
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    slotBottomInset: Dp = 0.dp,
    onClose: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val dismiss = onClose ?: onDismissRequest
    Box(
        Modifier.fillMaxSize()
            .then(if (visible) Modifier.background(Color.Black.copy(alpha = 0.3f)) else Modifier)
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = dismiss),
        contentAlignment = Alignment.CenterEnd,
    ) {
        AnimatedVisibility(
            visible = true,
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it },
        ) {
            Box(
                modifier.fillMaxHeight()
                    .widthIn(max = 480.dp)
                    .background(Color.Black.copy(alpha = 0.85f))
                    .clickable(remember { MutableInteractionSource() }, indication = null) {}
                    .padding(bottom = slotBottomInset),
                content = content,
            )
        }
    }
}
