package com.yy.myuko.app.tinker

import com.yy.myuko.shared.domain.crash.model.CrashEnvironment

/** 事件用的设备/版本基础字段。 */
data class PipelineEventBase(
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
    val environment: CrashEnvironment,
)
