/*
 * Registers each danmaku use case as a Koin factory, so every injection builds a new instance;
 * dependencies resolve from whichever module provides them.
 */
package com.yy.myuko.shared.domain.danmaku.di

import com.yy.myuko.shared.domain.danmaku.usecase.CheckDanmakuCoinUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuConfigUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuListUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.SendDanmakuUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.SyncDanmakuConfigUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuConfigUseCase
import org.koin.dsl.module

/** The danmaku use cases; the repository comes from the data module. */
val DanmakuDomainModule = module {
    // getOrNull passes null when no such type is registered, instead of failing resolution.
    factory { SendDanmakuUseCase(get(), getOrNull()) }
    factory { CheckDanmakuCoinUseCase(get()) }
    factory { GetDanmakuListUseCase(get()) }
    factory { GetDanmakuConfigUseCase(get()) }
    factory { UpdateDanmakuConfigUseCase(get()) }
    factory { SyncDanmakuConfigUseCase(get()) }
    // Nothing is injected because it only works on the lists passed in.
    factory { UpdateDanmakuBlockedWordsUseCase() }
}
