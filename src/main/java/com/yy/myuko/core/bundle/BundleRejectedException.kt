package com.yy.myuko.core.bundle

// 拒绝原因带阶段名，消息格式为 step:reason。
internal class BundleRejectedException(val step: String, val reason: String) :
    Exception("$step:$reason")
