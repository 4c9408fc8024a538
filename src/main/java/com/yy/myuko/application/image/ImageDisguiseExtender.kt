/*
 * Loads the image-disguise private keys into the shared keyring during configuring. It filters the
 * boot properties by key prefix and reads the numeric suffix as the key version. Each PEM is
 * parsed and put into BlobCryptKeyring, and successes are counted for one summary log line.
 */
package com.yy.myuko.application.image

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.BlobCrypt
import com.yy.myuko.core.ui.foundation.widgets.BlobCryptKeyring

/**
 * 图片伪装（blobcrypt 信封）的密钥装载：configuring 阶段、图片加载之前，把启动属性
 * `image.disguise.key.<keyVersion>`（PKCS#8 PEM）逐个解析后放入 [BlobCryptKeyring]。某个版本解析失败只记日志，
 * 该版本的伪装图片无法解码；其余照常。
 */
class ImageDisguiseExtender(
    private val properties: () -> Map<String, String> = { MyukoBuildConfig.properties },
) : KoinLifecycleExtender {

    override fun doConfiguring(context: KoinBootContext) {
        // If the property source throws, this counts as having no keys instead of aborting
        // configuring.
        val entries = runCatching { properties() }.getOrDefault(emptyMap())
            .filterKeys { it.startsWith(KEY_PREFIX) }
        var loaded = 0
        for ((key, pem) in entries) {
            // For example, image.disguise.key.3 gives version 3, while image.disguise.key.v3 gives
            // null and is skipped.
            val keyVersion = key.removePrefix(KEY_PREFIX).toIntOrNull()
            if (keyVersion == null || pem.isBlank()) {
                log.w { "image disguise key skipped: $key" }
                continue
            }
            runCatching { BlobCryptKeyring.put(keyVersion, BlobCrypt.parsePkcs8Pem(pem)) }
                .onSuccess { loaded++ }
                .onFailure { log.w(it) { "image disguise key unreadable: version=$keyVersion" } }
        }
        log.i { "image disguise keys loaded=$loaded" }
    }

    private companion object {
        const val KEY_PREFIX = "image.disguise.key."
        val log = logger("ImageDisguise")
    }
}
