/*
 * Declares the splash layout tree with the dynamic-layout builder and builds it on first access.
 * Both user modes hang under one content node.
 */
package com.yy.myuko.shared.presentation.screen.splash

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.shared.presentation.screen.splash.component.SplashButton
import com.yy.myuko.shared.presentation.screen.splash.component.SplashContent
import com.yy.myuko.shared.presentation.screen.splash.component.SplashExistingUser
import com.yy.myuko.shared.presentation.screen.splash.component.SplashNewUserGuide
import com.yy.myuko.shared.presentation.screen.splash.component.SplashPagerSlider

/**
 * 开屏布局树:内容下挂新用户引导页(翻页 + 「立即开启」按钮)与老用户开屏。懒构造。
 */
val SplashScreenComponentNode: ComponentNode by lazy {
    // The calls below run with ComponentBuilder as the receiver.
    with(ComponentBuilder) {
        // This single button instance goes into the new-user guide only; the existing-user node
        // gets no button.
        val button = SplashButton(text = "立即开启")
        SplashContent(
            newUserGuide = SplashNewUserGuide(
                pagerSlider = SplashPagerSlider(),
                button = button,
            ),
            existingUser = SplashExistingUser(),
        )
    }
}
