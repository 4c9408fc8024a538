package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import com.yy.myuko.feature.danmaku.api.DanmakuExtra
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/** 集详情页挂在渲染弹幕上的原始 UI 模型，供菜单项读取作者、点赞等。 */
class EpisodeDanmakuExtra(val model: DanmakuUiModel?) : DanmakuExtra
