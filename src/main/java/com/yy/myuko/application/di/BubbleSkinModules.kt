package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.bubbleskin.di.bubbleSkinDataModule
import com.yy.myuko.shared.domain.bubbleskin.di.bubbleSkinDomainModule

/** 气泡皮肤 Koin 模块：按 domain -> data 的顺序注入到 [KoinBootDSL.modules]。 */
public val BubbleSkinModules: KoinBootDSL.() -> Unit = {
    modules(
        bubbleSkinDomainModule,
        bubbleSkinDataModule,
    )
}
