package com.yy.myuko.shared.domain.benefit

/** 权益目录/我的权益的加载状态。 */
enum class BenefitLoadState { Idle, Loading, Ready, Failed }
