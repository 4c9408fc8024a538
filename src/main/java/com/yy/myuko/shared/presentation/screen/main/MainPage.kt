package com.yy.myuko.shared.presentation.screen.main

import kotlinx.serialization.Serializable

/** The main screen's tabs, in tab-bar order. */
@Serializable
enum class MainPage { Home, NewFilm, Task, Me }
