package com.yy.myuko.feature.scriptpopup.bridge

import com.yy.myuko.feature.dynamiclayout.action.TemplateAction

/** The user facts a popup script may read. */
enum class PopupUserField {
    IsLoggedIn,
    VipLevel,
    VipExpireAt,
}

/** What a popup script may ask of the host: navigate, report an event, read a user field. */
interface PopupBridge {
    fun navigate(action: TemplateAction)

    fun track(event: String, props: Map<String, Any?>)

    fun userField(field: PopupUserField): Any?
}
