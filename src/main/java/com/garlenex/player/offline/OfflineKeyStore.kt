/*
 * Persists per-video offline key entries as JSON, encrypted with AES-GCM under one Android
 * Keystore key and kept Base64-encoded in private SharedPreferences. Each preference name is a
 * SHA-256 hex digest of the video id joined with the device fingerprint, so a lookup only matches
 * when the fingerprint is the same one used at save time. saveKey serializes, encrypts and writes
 * an entry, and getKey reverses that path, returning null on any failure. Expiry checks and
 * renewal read the stored entry, and a successful renewal rewrites it through saveKey with a new
 * expiresAt.
 */
package com.garlenex.player.offline

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.garlenex.player.internal.CryptoUtils
import com.garlenex.player.internal.SimpleJsonParser
import com.garlenex.player.internal.drm.DeviceFingerprint
import com.garlenex.player.net.SecureNetworkClient
import java.io.OutputStreamWriter
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores offline decryption keys, encrypted with an Android Keystore key, in SharedPreferences.
 */
@Keep
internal class OfflineKeyStore(private val context: Context) {
    companion object {
        private const val TAG = "[garlenex][offline-key]"
        private const val PREFS_NAME = "garlenex_offline_keys"
        private const val KEYSTORE_ALIAS = "garlenex_offline_master"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Byte length of the IV that encryptWithKeystore prepends and decryptWithKeystore strips
         * off the front.
         */
        private const val GCM_IV_LENGTH = 12
        /**
         * GCM authentication tag length in bits, not bytes.
         */
        private const val GCM_TAG_LENGTH = 128
    }

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 离线缓存配置 */
    @Volatile
    private var config = OfflineCacheConfig()

    fun configure(config: OfflineCacheConfig) {
        this.config = config
    }

    fun saveKey(videoId: String, entry: OfflineKeyEntry): Boolean {
        return try {
            val plaintext = serializeEntry(entry)
            val ciphertext = encryptWithKeystore(plaintext)
            val encoded = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            // commit writes synchronously, so the entry is on disk before saveKey returns.
            prefs.edit().putString(hashedKey(videoId), encoded).commit()
        } catch (e: Exception) {
            // Errors are logged and reported to the caller as false.
            Log.e(TAG, "Failed to save offline key", e)
            false
        }
    }

    fun getKey(videoId: String): OfflineKeyEntry? {
        return try {
            // A video with no stored entry returns null without logging.
            val encoded = prefs.getString(hashedKey(videoId), null) ?: return null
            val ciphertext = Base64.decode(encoded, Base64.NO_WRAP)
            val plaintext = decryptWithKeystore(ciphertext)
            deserializeEntry(plaintext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load offline key", e)
            null
        }
    }

    fun isKeyValid(videoId: String): Boolean {
        val entry = getKey(videoId) ?: return false
        // expiresAt is epoch milliseconds; an entry saved without expiresAt deserializes to 0 and
        // is always invalid.
        return System.currentTimeMillis() < entry.expiresAt
    }

    /**
     * 密钥是否需要续期（剩余有效期低于阈值）
     */
    fun isKeyNearExpiry(videoId: String): Boolean {
        val entry = getKey(videoId) ?: return false
        val remaining = entry.expiresAt - System.currentTimeMillis()
        // With a 3600 s threshold the limit is 3,600,000 ms: 1,000,000 ms left gives true, while
        // an already expired key (remaining <= 0) gives false.
        return remaining > 0 && remaining < config.renewThresholdSeconds * 1000L
    }

    /**
     * 向服务器续期密钥
     * @return true 续期成功，false 服务器拒绝或网络错误
     */
    fun renewKey(videoId: String, keyServerUrl: String): Boolean {
        // No stored entry means no request is sent.
        val entry = getKey(videoId) ?: return false
        val deviceFp = DeviceFingerprint.generate(context)
        val renewBody = """{"offlineGrantId":"${entry.offlineGrantId}","deviceFp":"$deviceFp"}"""

        // Opening the connection and writing the body share one try, so a failure at either step
        // returns false before any response is read.
        val conn = try {
            SecureNetworkClient.openConnection(
                "$keyServerUrl/key/renew", requirePinning = true
            ).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/octet-stream")
                doOutput = true
                connectTimeout = 10_000
                readTimeout = 15_000
            }.also { conn ->
                try {
                    OutputStreamWriter(conn.outputStream).use { it.write(renewBody) }
                } catch (e: Exception) {
                    conn.disconnect()
                    throw e
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Key renewal failed", e)
            return false
        }

        return try {
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            if (code != 200) {
                Log.w(TAG, "Key renewal failed: HTTP $code")
                // Returning here still runs the finally block, so the connection is disconnected.
                return false
            }
            val body = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            val newExpiresIn = SimpleJsonParser.extractInt(body, "expiresIn")
            if (newExpiresIn != null && newExpiresIn > 0) {
                // expiresIn is in seconds: 86400 gives now + 86,400,000 ms, and multiplying by
                // 1000L keeps the product a Long.
                val newExpiresAt = System.currentTimeMillis() + newExpiresIn * 1000L
                // Only expiresAt changes; key bytes, grant id and definition are carried over.
                val updated = entry.copy(expiresAt = newExpiresAt)
                if (!saveKey(videoId, updated)) {
                    Log.w(TAG, "Key renewal could not be stored")
                    return false
                }
                Log.d(TAG, "Key renewed successfully, new TTL: ${newExpiresIn}s")
                true
            } else {
                Log.w(TAG, "Key renewal response missing expiresIn")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Key renewal failed", e)
            false
        } finally {
            // Runs on every path once the connection was opened, including the early return on a
            // non-200 status.
            conn.disconnect()
        }
    }

    /**
     * 批量续期所有即将过期的密钥
     */
    fun renewExpiringKeys(keyServerUrl: String) {
        // Preference names are one-way hashes, so the video id is taken from each decrypted value
        // instead.
        for ((_, value) in prefs.all) {
            if (value is String) {
                try {
                    // Any value that fails to decode, decrypt or parse is skipped by the catch
                    // below.
                    val plaintext = decryptWithKeystore(Base64.decode(value, Base64.NO_WRAP))
                    val entry = deserializeEntry(plaintext)
                    val remaining = entry.expiresAt - System.currentTimeMillis()
                    if (remaining > 0 && remaining < config.renewThresholdSeconds * 1000L) {
                        // renewKey looks the entry up again by hashing the id with the current
                        // fingerprint.
                        renewKey(entry.videoId, keyServerUrl)
                    }
                } catch (_: Exception) {
                    // Skip corrupted entries
                }
            }
        }
    }

    fun removeKey(videoId: String) {
        // Uses the same hashed name as saveKey, so only the entry stored under the current
        // fingerprint is removed.
        prefs.edit().remove(hashedKey(videoId)).commit()
    }

    fun removeAll() {
        // Clears every stored entry; the Keystore key itself remains.
        prefs.edit().clear().commit()
    }

    private fun hashedKey(videoId: String): String {
        // The id and fingerprint are joined without a separator before hashing.
        val input = videoId + DeviceFingerprint.generate(context)
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // A 32-byte digest becomes a 64-character hex preference name.
        return CryptoUtils.toHex(bytes)
    }

    private fun encryptWithKeystore(plaintext: ByteArray): ByteArray {
        val key = getOrCreateKeystoreKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates a random one, as the randomized-encryption
        // setting on the key requires.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plaintext)
        // Stored layout is IV (12 bytes) followed by ciphertext with the GCM tag appended.
        return iv + encrypted
    }

    private fun decryptWithKeystore(ciphertext: ByteArray): ByteArray {
        // Input of 12 bytes or fewer cannot hold both an IV and data.
        require(ciphertext.size > GCM_IV_LENGTH) { "Cipher data too short" }
        val iv = ciphertext.copyOfRange(0, GCM_IV_LENGTH)
        val data = ciphertext.copyOfRange(GCM_IV_LENGTH, ciphertext.size)
        val key = getOrCreateKeystoreKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal checks the tag and throws if the IV, data or key do not match.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        return cipher.doFinal(data)
    }

    private fun getOrCreateKeystoreKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // The Android Keystore takes no load stream, hence null.
        keyStore.load(null)

        // Reusing the existing alias keeps previously saved entries decryptable.
        keyStore.getKey(KEYSTORE_ALIAS, null)?.let { return it as SecretKey }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)

        // StrongBox can only be requested from API 28; if generation throws, control falls through
        // to the plain spec below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
            try {
                keyGen.init(builder.build())
                return keyGen.generateKey()
            } catch (e: Exception) {
                Log.d(TAG, "StrongBox key generation failed (${e.javaClass.simpleName}), falling back to TEE")
            }
        }
        // Same parameters as above but built fresh without the StrongBox flag.
        keyGen.init(
            KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGen.generateKey()
    }

    private fun serializeEntry(entry: OfflineKeyEntry): ByteArray {
        val keyB64 = Base64.encodeToString(entry.keyBytes, Base64.NO_WRAP)
        // Field names here must match the keys deserializeEntry extracts.
        val json = """{"videoId":"${entry.videoId}","keyB64":"$keyB64","grantedAt":${entry.grantedAt},"expiresAt":${entry.expiresAt},"offlineGrantId":"${entry.offlineGrantId}","definition":"${entry.definition}"}"""
        return json.toByteArray(Charsets.UTF_8)
    }

    private fun deserializeEntry(data: ByteArray): OfflineKeyEntry {
        val json = String(data, Charsets.UTF_8)
        val videoId = SimpleJsonParser.extractString(json, "videoId")
            ?: error("Missing videoId in key entry")
        val keyB64 = SimpleJsonParser.extractString(json, "keyB64")
            ?: error("Missing keyB64 in key entry")
        // Missing numeric fields become 0 and missing grant id or definition become empty strings;
        // only videoId and keyB64 are required.
        return OfflineKeyEntry(
            videoId = videoId,
            keyBytes = Base64.decode(keyB64, Base64.NO_WRAP),
            grantedAt = extractLong(json, "grantedAt") ?: 0L,
            expiresAt = extractLong(json, "expiresAt") ?: 0L,
            offlineGrantId = SimpleJsonParser.extractString(json, "offlineGrantId") ?: "",
            definition = SimpleJsonParser.extractString(json, "definition") ?: ""
        )
    }

    private fun extractLong(json: String, key: String): Long? {
        // Matches only unsigned digits, so a negative or fractional value yields null and falls
        // back to 0.
        val pattern = """"$key"\s*:\s*(\d+)"""".toRegex()
        // toLongOrNull returns null for digit runs too large for a Long.
        return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull()
    }
}
