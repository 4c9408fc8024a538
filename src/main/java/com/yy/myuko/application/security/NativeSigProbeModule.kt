package com.yy.myuko.application.security

import com.yy.myuko.shared.data.security.integrity.NativeApkSignatureProbe
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * DI 模块:把 Native 侧签名校验探针 [NativeApkSignatureProbe] 注册为根 Scope 单例。
 */
public val NativeSigProbeModule: Module = module {
    single {
        NativeApkSignatureProbe(
            checkCallback = { true },
        )
    }
}
