package com.yy.myuko.shared.presentation.screen.main.home.model

/** 有影片可画的模块才算可渲染；空模块不占位。 */
val VideoModuleUiModel.isRenderable: Boolean
    get() = films.isNotEmpty()
