/*
 * Models login prompts: a generic prompt whose texts can be overridden, and a cast prompt carrying
 * login and dismiss callbacks.
 */
package com.yy.myuko.shared.domain.login

/** 需要登录时弹出的提示；文案默认与 LoginRequiredDialog 的默认值一致。 */
sealed class LoginEvent {
    /**
     * Each subtype must supply a message; title and button texts fall back to the defaults below.
     */
    abstract val message: String
    open val title: String get() = "需要登录"
    open val confirmText: String get() = "确认"
    open val dismissText: String get() = "取消"

    /**
     * A data class, so generic prompts with equal texts compare equal.
     */
    data class Generic(
        override val message: String,
        override val title: String = "需要登录",
        override val confirmText: String = "确认",
        override val dismissText: String = "取消",
    ) : LoginEvent()

    /** 游客投屏：登录与关闭各带回调。 */
    class CastRequired(
        val onLoginRequested: () -> Unit,
        val onDismissRequested: () -> Unit,
    ) : LoginEvent() {
        /**
         * Fixed message; title and buttons keep the defaults.
         */
        override val message: String get() = "登录后即可投屏"
    }
}
