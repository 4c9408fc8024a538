package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator

/** Back from the cast page. */
class CastBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Opens the app's settings from the cast page. */
class CastOpenSettingsAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(SettingRouter())
    }
}

/** Opens the device list again for the same cast request, in place of the current cast page. */
class CastReselectDeviceAction(private val navigator: MyukoNavigator) : (String, String) -> Unit {
    override fun invoke(sessionId: String, videoUrl: String) {
        navigator.navigate(CastRouter(sessionId = sessionId, videoUrl = videoUrl, reselectDevice = true)) {
            popUpTo<CastRouter> { inclusive = true }
        }
    }
}
