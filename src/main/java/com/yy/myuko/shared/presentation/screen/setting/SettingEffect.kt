/*
 * One-off settings-screen events: a finished logout, a message with a success flag, or cache too
 * small to clear.
 */
package com.yy.myuko.shared.presentation.screen.setting

sealed interface SettingEffect {

    data object LoggedOut : SettingEffect

    /** 提示一条消息；succeed 表示操作是否成功。 */
    data class ShowMessage(val text: String, val succeed: Boolean) : SettingEffect

    /** 清除缓存：缓存已经很小，无需清除 */
    data object CacheAlreadySmall : SettingEffect
}
