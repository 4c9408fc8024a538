package com.yy.myuko.shared.domain.benefit

/** 权益分类：App 皮肤、字体、弹幕皮肤、权益卡。 */
enum class BenefitCategory { APP_SKIN, FONT, DANMAKU_SKIN, CARDS }
