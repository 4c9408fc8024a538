package com.yy.myuko.shared.presentation.screen.aboutus

import androidx.compose.ui.graphics.ImageBitmap

/** 安装包的应用名与图标；读取失败的项为 null。 */
data class InstalledAppBrand(
    val name: String?,
    val logo: ImageBitmap?,
)
