package com.yy.myuko.shared.presentation.screen.episode.danmaku.effect

/** 调试用的效果 mock；[EpisodeDanmakuEffects.setMock] 目前不读取它。 */
class DanmakuEffectMock
