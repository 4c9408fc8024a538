package com.yy.myuko.shared.domain.danmaku.di

import com.yy.myuko.shared.domain.danmaku.usecase.SendDanmakuUseCase
import org.koin.dsl.module

/** The danmaku use cases; the repository comes from the data module. */
val DanmakuDomainModule = module {
    factory { SendDanmakuUseCase(get(), getOrNull()) }
}
