package com.yy.myuko.feature.devicefingerprint

/**
 * 设备指纹算法 bootstrap 输入快照。
 *
 * @param mbase64Table       mbase64 替换表 hex
 * @param fpAlgoVersion      当前算法版本
 * @param fpHmacSecretHex    HMAC secret 的 hex 字符串
 */
public data class FingerprintBootstrapInput(
    val mbase64Table: String,
    val fpAlgoVersion: Int,
    val fpHmacSecretHex: String,
)
