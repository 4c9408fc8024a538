package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.security.attestation.di.HwAttestPlatformModule
import com.yy.myuko.shared.data.security.attestation.di.HwAttestationModule

/**
 * 硬件证明域模块注册：共享 `HwAttestationModule` + 平台 `HwAttestPlatformModule`。
 */
val SecurityModules: KoinBootDSL.() -> Unit = {
    modules(HwAttestationModule, HwAttestPlatformModule)
}
