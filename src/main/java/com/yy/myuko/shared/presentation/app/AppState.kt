package com.yy.myuko.shared.presentation.app

import android.content.Context
import androidx.compose.runtime.Stable
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.navigation.NavRouter

/**
 * 应用根级 UI 状态
 *
 * @property startRoute     启动路由
 * @property initialDarkMode 初始深色模式
 */
@Stable
class AppState(
    private val context: Context,
    val startRoute: NavRouter,
    val initialDarkMode: DarkMode,
)
