package com.yy.myuko.shared.presentation.screen.main

import kotlinx.serialization.Serializable

/** The main screen's tabs, in tab-bar order; [id] is the tab's key in page links and skins, [title] its label. */
@Serializable
enum class MainPage(val id: String, val title: String) {
    Home("home", "首页"),
    NewFilm("new_film", "追新"),
    Task("task", "福利"),
    Me("me", "我的"),
}
