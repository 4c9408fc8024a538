package com.yy.myuko.shared.domain.welfare.model

/** 签到阶梯模式：循环或持续。 */
enum class SignInLadderMode { Cycle, Sustain }
