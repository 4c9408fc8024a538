package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.cardredeem.di.CardRedeemDataModule
import com.yy.myuko.shared.domain.cardredeem.di.cardRedeemDomainModule

/** 卡密兑换 Koin 模块。 */
public val CardRedeemModules: KoinBootDSL.() -> Unit = {
    modules(
        cardRedeemDomainModule,
        CardRedeemDataModule,
    )
}
