package com.yy.myuko.shared.presentation.screen.main

/** 主页外壳各页签页面的命名空间(`MainScreenWidgets.HomePage`、`MainScreenWidgets.MePage`)。 */
object MainScreenWidgets
