package com.yy.myuko.shared.presentation.screen.splash

import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.brand
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.GuideTitle1
import com.yy.myuko.shared.presentation.res.icon.GuideTitle2
import com.yy.myuko.shared.presentation.res.icon.GuideTitle3
import com.yy.myuko.shared.presentation.res.icon.GuideTitle4
import com.yy.myuko.shared.presentation.res.icon.Splash
import com.yy.myuko.shared.presentation.res.icon.GuidePic1
import com.yy.myuko.shared.presentation.res.icon.guidePic2
import com.yy.myuko.shared.presentation.res.icon.guidePic3
import com.yy.myuko.shared.presentation.res.icon.guidePic4

/**
 * Returns the app's built-in splash media.
 *
 * - Existing user: splash logo with a 3000 ms display time.
 * - New user: 4-page guide.
 *
 * When generated splash resources are available they are used instead of
 * the built-in art.
 */
class DefaultSplashConfigProvider {

    /**
     * Splash shown on launch to a user who has already been through the guide.
     */
    fun existingUserSplash(): SplashConfig.ExistingUserSplash {
        val override = GeneratedSplashDefaults.existingUserSplashResource()
        // Generated art replaces the built-in splash icon. Both paths keep the same 3000 ms
        // minimum display time.
        if (override != null) {
            // The contentDescription is empty for generated images, here and for guide pages.
            return SplashConfig.ExistingUserSplash(
                content = SplashMedia.Image(contentDescription = "", resource = override),
                durationMillis = 3_000L,
            )
        }

        // No generated art: fall back to the built-in splash icon.
        return SplashConfig.ExistingUserSplash(
            content = SplashMedia.Default(isDefaultIcon = true, image = AppIcons.Splash()),
            durationMillis = 3_000L,
        )
    }

    /**
     * Guide pages shown to a new user.
     */
    fun newUserGuide(): SplashConfig.NewUserGuide {
        // Each generated resource becomes one guide page, in list order.
        val overrides = GeneratedSplashDefaults.newUserGuideResources()
        // An empty generated list falls back to the four built-in pages. Any non-empty list
        // replaces all of them, so the page count follows the generated list rather than always
        // being four.
        if (overrides.isNotEmpty()) {
            return SplashConfig.NewUserGuide(
                pages = overrides.map { resource ->
                    GuidePage(
                        media = SplashMedia.Image(
                            contentDescription = "",
                            resource = resource,
                        ),
                    )
                },
            )
        }

        // No generated art: built-in guide pages, each with a title (in the brand colour, which shows on
        // the page) and a picture.
        return SplashConfig.NewUserGuide(
            pages = listOf(
                GuidePage(media = SplashMedia.Default(false, AppIcons.GuideTitle1(MyukoColorScheme.brand), AppIcons.GuidePic1)),
                GuidePage(media = SplashMedia.Default(false, AppIcons.GuideTitle2(MyukoColorScheme.brand), AppIcons.guidePic2)),
                GuidePage(media = SplashMedia.Default(false, AppIcons.GuideTitle3(MyukoColorScheme.brand), AppIcons.guidePic3)),
                GuidePage(media = SplashMedia.Default(false, AppIcons.GuideTitle4(MyukoColorScheme.brand), AppIcons.guidePic4)),
            ),
        )
    }
}
