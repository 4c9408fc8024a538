/*
 * Composables that draw splash content. The existing-user splash shows one media full screen. The
 * new-user guide pages through its media in a pager, reports every page change, and overlays
 * caller-supplied slider and button slots at the bottom. SplashMediaContent is shared by both:
 * built-in vectors are drawn as a centred column, and an async image marks the first-frame gate
 * ready on success and on error, so a failed load does not hold the gate shut. The pager state
 * reaches the slider through bound values under "pageState".
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.shared.presentation.screen.splash.SplashConfig
import com.yy.myuko.shared.presentation.screen.splash.SplashEvent
import com.yy.myuko.shared.presentation.screen.splash.SplashFirstFrameGate
import com.yy.myuko.shared.presentation.screen.splash.SplashMedia

/** 开屏按钮的事件。 */
sealed interface SplashButtonEvent : ComponentEvent {
    /**
     * Carries no data; a click is the whole event.
     */
    data object Clicked : SplashButtonEvent
}

/**
 * 老用户开屏:全屏展示 [existingUser] 的媒体;异步图片加载完(成败皆可)才放行首帧闸门。
 */
@Composable
fun SplashExistingUser(existingUser: SplashConfig.ExistingUserSplash) {
    // The page background fills the screen behind the media.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
        contentAlignment = Alignment.Center,
    ) {
        SplashMediaContent(existingUser.content, Modifier.fillMaxSize())
    }
}

@Composable
private fun SplashMediaContent(media: SplashMedia, modifier: Modifier = Modifier) {
    // The when is exhaustive over the sealed SplashMedia, so a new kind must be handled here.
    // Async images use Crop and so fill the given area.
    when (media) {
        is SplashMedia.Default -> Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The main image is drawn at its own size. The picture goes 24dp below it only when
            // present.
            Image(imageVector = media.image, contentDescription = null)
            media.picture?.let {
                Image(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.padding(top = 24.dp),
                )
            }
        }
        is SplashMedia.Image -> AsyncImage(
            model = media.resource,
            contentDescription = media.contentDescription,
            modifier = modifier,
            onSuccess = { SplashFirstFrameGate.markContentReady() },
            onError = { SplashFirstFrameGate.markContentReady() },
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * 新用户引导页:可翻页的 [newUserGuide] 页面,底部为翻页指示([pagerSlider])与「进入」按钮([button]);
 * 翻页报 [SplashEvent.PageIndexChanged]。
 */
@Composable
fun SplashNewUserGuide(
    newUserGuide: SplashConfig.NewUserGuide,
    pagerSlider: @Composable (Modifier) -> Unit,
    button: @Composable (Modifier) -> Unit,
    onSplashEvent: (SplashEvent) -> Unit,
) {
    // The page count comes from the page list; an empty list gives a pager with no pages.
    val pagerState = rememberPagerState { newUserGuide.pages.size }
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current page first and then each change, so page 0 is reported as
        // soon as the guide shows.
        snapshotFlow { pagerState.currentPage }.collect { onSplashEvent(SplashEvent.PageIndexChanged(it)) }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        // The pager only asks for indices below pages.size, so the index lookup stays in range.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            SplashMediaContent(newUserGuide.pages[page].media, Modifier.fillMaxSize())
        }
        // Sits above the navigation bar inset plus 48dp, with 24dp between the slider and the
        // button.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(MyukoWindowInsets.forNavigationBar())
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The pager slider slot reads the pager state from the bound values under "pageState".
            val bindsValue = LocalBindsValue.current
            // Runs during composition, before pagerSlider on the next line, so the slider can read
            // the state in the same pass. remember makes it run once per bindsValue and pagerState
            // pair.
            remember(bindsValue, pagerState) { bindsValue.set("pageState", pagerState) }
            pagerSlider(Modifier)
            // The button spans the width minus 48dp on each side.
            button(Modifier.fillMaxWidth().padding(horizontal = 48.dp))
        }
    }
}
