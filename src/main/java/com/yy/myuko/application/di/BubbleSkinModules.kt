package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.bubbleskin.di.BubbleSkinDataModule
import com.yy.myuko.shared.domain.bubbleskin.di.BubbleSkinDomainModule

/** 气泡皮肤 Koin 模块：按 domain -> data 的顺序注入到 [KoinBootDSL.modules]。 */
public val BubbleSkinModules: KoinBootDSL.() -> Unit = {
    modules(
        BubbleSkinDomainModule,
        BubbleSkinDataModule,
    )
}
