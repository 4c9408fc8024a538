package com.yy.myuko.shared.presentation.widget.dynamic.action

import kotlinx.serialization.json.JsonObject

/** What a template action may do in the app; [dispatchTemplateAction] maps each action onto it. */
interface TemplateActionHost {
    fun toHomeTab(tab: String)
    fun toVideoDetail(videoId: String)
    fun toPlay(videoId: String, episode: Int)
    fun toMemberCenter()
    fun toWelfare()
    fun toSearch(keyword: String?)
    fun toCalendar()
    fun toMine()
    fun toSettings()
    fun toTemplatePage(id: String)
    fun toAppPage(page: String, args: Map<String, String>)

    /** Opens [url] outside the app; false when nothing could open it. */
    fun openBrowser(url: String): Boolean
    fun toast(text: String)
    fun track(event: String)
    fun callOp(op: String, params: JsonObject)
}
