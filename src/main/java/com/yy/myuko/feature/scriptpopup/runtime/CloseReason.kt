package com.yy.myuko.feature.scriptpopup.runtime

/** Why a script popup closed, as reported ([code]). */
enum class CloseReason(val code: String) {
    UserDismiss("user_dismiss"),
    Timeout("timeout"),
    Lifetime("lifetime"),
    Background("background"),
}
