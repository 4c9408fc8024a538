package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/** 调试用的广告开关覆盖；[DanmakuAdSwitch.resolve] 目前不读取它。 */
class DanmakuAdDebugOverride
