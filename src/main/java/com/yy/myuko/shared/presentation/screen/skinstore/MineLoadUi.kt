package com.yy.myuko.shared.presentation.screen.skinstore

/** 我的 Tab 卡片区的显示阶段，由 [mineLoadUi] 得出。 */
internal enum class MineLoadUi { LoggedOut, Loading, Ready, Failed }
