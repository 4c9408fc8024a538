/*
 * Encodes bytes as standard Base64 and encrypts data with an RSA public key given as PEM text,
 * using the JVM's java.util.Base64 and javax.crypto. rsaEncryptPkcs1 strips the PEM armour,
 * decodes the DER bytes, builds a public key and runs one PKCS#1 v1.5 encryption.
 */
package com.yy.myuko.api

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher

/**
 * JVM 实现。
 *
 * Base64 走 `java.util.Base64`；`rsaEncryptPkcs1` 用 `RSA/ECB/PKCS1Padding` Cipher。
 *
 * Fail-fast：任一步骤 throw 都直接抛，不被吞为 null。
 */

/** 标准 Base64 编码（带填充）。 */
fun base64Encode(bytes: ByteArray): String =
    Base64.getEncoder().encodeToString(bytes)

/**
 * `RSA/ECB/PKCS1Padding` 公钥加密。
 *
 * @param publicKeyPem PEM 公钥，去 BEGIN/END 行与空白后 base64-decode → X509EncodedKeySpec → RSA PublicKey。
 */
fun rsaEncryptPkcs1(publicKeyPem: String, plaintext: ByteArray): ByteArray {
    // Every whitespace character is removed, including line breaks between Base64 lines, because
    // the basic decoder used next rejects any character outside the Base64 alphabet.
    val b64 = publicKeyPem
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace(Regex("\\s"), "")
    val der = Base64.getDecoder().decode(b64)
    val spec = X509EncodedKeySpec(der)
    val pub = KeyFactory.getInstance("RSA").generatePublic(spec)
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
        init(Cipher.ENCRYPT_MODE, pub)
    }
    return cipher.doFinal(plaintext)
}
