package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.profile.di.ProfileDataModule
import com.yy.myuko.shared.domain.profile.di.ProfileDomainModule

/**
 * 用户 Profile 模块注册：domain `ProfileDomainModule` + data `ProfileDataModule`。
 */
val ProfileModules: KoinBootDSL.() -> Unit = {
    modules(ProfileDomainModule, ProfileDataModule)
}
