/*
 * Derives a device-bound AES key from a salt and a pinned fingerprint, both persisted under
 * baseDir. The key itself is re-derived on every call. loadKeyMaterial is the shared first step
 * for getKey and fallbackKeys. It creates the directory, reads or creates the salt, and then reads
 * or pins the fingerprint, in that order, because a fresh salt forces the fingerprint to be
 * re-pinned. fallbackKeys offers lazy derivations for every other known fingerprint, paired with
 * the same salt.
 */
package com.yy.myuko.feature.mediacrypto

import kotlin.random.Random
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * 设备绑定密钥提供：PBKDF2 密钥派生。
 *
 * 输入：设备指纹 + 持久化在 baseDir 中的 salt。
 * 派生：PBKDF2-HMAC-SHA256(password=fingerprint, salt, 100_000 次迭代) → 256-bit AES key。
 *
 * - 密钥不落盘：每次 [getKey] 都重新派生。
 * - 指纹被持久化到 baseDir；[fallbackKeys] 提供由当前指纹与历史指纹派生的候选密钥。
 */
internal class CryptoKeyProvider(
    private val baseDir: Path,
    private val currentFingerprint: () -> CharArray = ::deviceFingerprint,
    private val legacyFingerprints: () -> List<CharArray> = ::legacyDeviceFingerprints,
) {

    /**
     * created marks a salt that was just generated, so any fingerprint cached next to it belongs
     * to a salt that no longer exists.
     */
    private class Salt(val bytes: ByteArray, val created: Boolean)

    private fun loadKeyMaterial(): Pair<ByteArray, String> {
        SystemFileSystem.createDirectories(baseDir)
        excludeFromPlatformBackup(baseDir)
        val salt = loadOrCreateSalt()
        val fp = loadOrPinFingerprint(salt.created)
        return salt.bytes to fp
    }

    private fun loadOrCreateSalt(): Salt {
        val saltPath = Path(baseDir, "crypto_salt.bin")
        if (SystemFileSystem.exists(saltPath)) {
            val salt = SystemFileSystem.source(saltPath).buffered()
                .use { it.readByteArray() }
            // A salt of any other length, such as a truncated 10-byte file, falls through and is
            // replaced, which changes every key derived from it.
            if (salt.size == SALT_LENGTH) return Salt(salt, created = false)
        }
        val newSalt = ByteArray(SALT_LENGTH)
        Random.nextBytes(newSalt)
        // The salt is written to a temporary file and moved into place, so readers see either no
        // salt or a complete 32-byte one, never a half-written file.
        val tmpSalt = Path(baseDir, "crypto_salt.bin.tmp")
        SystemFileSystem.sink(tmpSalt).buffered().use { it.write(newSalt) }
        SystemFileSystem.delete(saltPath, mustExist = false)
        SystemFileSystem.atomicMove(tmpSalt, saltPath)
        excludeFromPlatformBackup(saltPath)
        return Salt(newSalt, created = true)
    }

    /**
     * salt 非新建时读取已持久化的指纹；否则落盘新指纹：salt 新建时用 currentFingerprint()，
     * salt 已存在但无指纹缓存时用首个 legacy 指纹（无则用 currentFingerprint()）。
     */
    private fun loadOrPinFingerprint(saltWasCreated: Boolean): String {
        val fpPath = Path(baseDir, "crypto_fingerprint.txt")
        if (!saltWasCreated && SystemFileSystem.exists(fpPath)) {
            val cached = SystemFileSystem.source(fpPath).buffered()
                .use { it.readByteArray() }
                .decodeToString()
            // An empty cached file falls through and a fingerprint is pinned anew.
            if (cached.isNotEmpty()) return cached
        }

        // If the salt already existed but no fingerprint was cached, the first legacy fingerprint
        // is pinned; this is the current-arch variant on Android.
        val fp = if (saltWasCreated) currentFingerprint().concatToString()
        else legacyFingerprints().firstOrNull()?.concatToString()
            ?: currentFingerprint().concatToString()
        val tmpFp = Path(baseDir, "crypto_fingerprint.txt.tmp")
        SystemFileSystem.sink(tmpFp).buffered()
            .use { it.write(fp.encodeToByteArray()) }
        SystemFileSystem.delete(fpPath, mustExist = false)
        SystemFileSystem.atomicMove(tmpFp, fpPath)
        excludeFromPlatformBackup(fpPath)
        return fp
    }

    /**
     * 候选密钥列表（延迟派生）：[currentFingerprint] 与 [legacyFingerprints] 去重后，
     * 排除已持久化的指纹，每个指纹与 salt 派生一个密钥。
     */
    fun fallbackKeys(): List<() -> ByteArray> {
        val (salt, cachedFp) = loadKeyMaterial()
        // For example, a current fingerprint plus five legacy ones, with one of them cached,
        // yields five candidates after dedup and removal of the cached one, since getKey already
        // covers that one.
        val allFps = (listOf(currentFingerprint()) + legacyFingerprints())
            .map { it.concatToString() }
            .distinct()
            .filter { it != cachedFp }

        // Each lambda captures the salt read here and runs the 100,000-iteration derivation only
        // when invoked.
        return allFps.map { fp ->
            { deriveKey256(fp.toCharArray(), salt) }
        }
    }

    /**
     * Every call re-reads the salt and fingerprint files and repeats the full derivation; nothing
     * is memoized here.
     */
    fun getKey(): ByteArray {
        val (salt, fingerprint) = loadKeyMaterial()
        return deriveKey256(fingerprint.toCharArray(), salt)
    }

    private companion object {
        const val SALT_LENGTH = 32
    }
}
