package com.yy.myuko.shared.presentation.screen.episode

/** 一次"打开弹幕输入"请求的标识，由协调器登记打开动作时发放。 */
@JvmInline
value class DanmakuInputRequestToken(val value: Long)
