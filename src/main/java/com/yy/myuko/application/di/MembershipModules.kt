package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.membership.di.MembershipDataModule
import com.yy.myuko.shared.domain.membership.di.membershipDomainModule

/**
 * 装配会员域的 domain 与 data 模块。
 */
val MembershipModules: KoinBootDSL.() -> Unit = {
    modules(
        membershipDomainModule,
        MembershipDataModule,
    )
}
