package com.yy.myuko.shared.data.diag

import android.content.Context
import com.yy.myuko.core.platform.MyukoBuildConfig
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Seals an export bundle for the support desk: the gzipped text is encrypted with a fresh AES-256
 * key (GCM), and that key with the desk's RSA public key (OAEP, SHA-256).
 *
 * Layout: `MYDX` | version (1 byte) | key id (1 byte) | code length (1 byte) | code (ASCII) |
 * wrapped key length (2 bytes) | wrapped key | IV (12 bytes) | ciphertext with tag.
 */
object DiagSeal {
    class SealKey(val keyId: Int, val publicKeyDer: ByteArray)

    private const val VERSION = 1

    fun seal(code: String, text: String, key: SealKey): ByteArray {
        val plain = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.encodeToByteArray()) } }
            .toByteArray()
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey.encoded, "AES"), GCMParameterSpec(128, iv))
        aes.updateAAD(code.encodeToByteArray())
        val body = aes.doFinal(plain)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(key.publicKeyDer))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(
            Cipher.ENCRYPT_MODE,
            publicKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        val wrapped = rsa.doFinal(aesKey.encoded)
        val codeBytes = code.encodeToByteArray()
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { out ->
                out.write("MYDX".encodeToByteArray())
                out.writeByte(VERSION)
                out.writeByte(key.keyId)
                out.writeByte(codeBytes.size)
                out.write(codeBytes)
                out.writeShort(wrapped.size)
                out.write(wrapped)
                out.write(iv)
                out.write(body)
            }
        }.toByteArray()
    }
}

/** Debug switch `debug.diag.seal_fail`: debug builds make sealing fail, to try the failure path. */
object DiagSealFailDebug {
    fun enabled(): Boolean = MyukoBuildConfig.isDebug() && MyukoBuildConfig.get("debug.diag.seal_fail") == "1"
}

/** Where shared exports are copied for a patched (hotplug) build to hand them on. */
object DiagShareRoute {
    fun hotplugCopyDir(cacheDir: File): File = File(cacheDir, "diag-share")
}

/**
 * Seals [bundle] into the app's `diag-export` cache folder with the production key; [injectFailure]
 * makes the sealing fail (see [DiagSealFailDebug]). Null when nothing was written.
 */
fun sealDiagExport(context: Context, bundle: DiagExport.Bundle, injectFailure: Boolean): DiagExportFile? {
    val file = DiagExportFiles.writeSealed(
        dir = File(context.cacheDir, "diag-export"),
        bundle = bundle,
        key = DiagExportKeys.forBuild(forceTest = false),
        injectFailure = injectFailure,
        debug = MyukoBuildConfig.isDebug(),
    ) ?: return null
    return DiagExportFile(file.absolutePath, file.length())
}
