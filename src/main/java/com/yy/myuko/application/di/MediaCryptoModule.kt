package com.yy.myuko.application.di

import android.content.Context

import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.system.files
import com.yy.myuko.feature.mediacrypto.AesMediaCrypto
import com.yy.myuko.feature.mediacrypto.CryptoKeyProvider
import com.yy.myuko.feature.mediacrypto.MediaCrypto

import org.koin.dsl.module

/**
 * 本地媒体加密存储的 DI。
 *
 * - [CryptoKeyProvider] 在 `dataDir/.mediacrypto` 管理密钥；
 * - [MediaCrypto] 由 [AesMediaCrypto] 实现，使用当前密钥及备用密钥。
 */
val MediaCryptoModule = module {
    single { CryptoKeyProvider(get<Context>().files.dataDir.resolve(".mediacrypto").path) }
    single<MediaCrypto> {
        val p = get<CryptoKeyProvider>()
        AesMediaCrypto(
            { p.getKey() },
            { p.fallbackKeys() },
        )
    }
}
