/*
 * Fetches and verifies the newest collection script for one kind. It returns a script only when
 * the head signature, the content hash and the blob signature all pass. The head's global version
 * becomes the script's version, which the scheduler compares with the stored one; the entry's
 * content version only picks which blob to fetch.
 */
package com.yy.myuko.feature.riskcollector.dynscript

import com.yy.myuko.feature.riskcollector.RiskScript
import com.yy.myuko.feature.riskcollector.RiskScriptLoader

/**
 * 经 [DynScriptApi] 取采集脚本：head 验签（[DynScriptCanonical.head]）→ 全局版本须新于本地 → 取启用且未过期、
 * 内容版本最高的一条 → blob 校 sha256 并验签（[DynScriptCanonical.blob]）。验签公钥为固定的 signing 公钥，
 * 加上服务端下发、经 root 公钥验过的公钥列表。任一步不过即抛 [DynScriptException]。
 */
class DynScriptRiskScriptLoader(
    private val api: DynScriptApi,
    private val pinnedKeys: DynScriptPinnedKeys,
    private val nowMillis: () -> Long,
    private val kind: String = KIND_RISK,
) : RiskScriptLoader {

    override suspend fun fetch(sinceVersion: Long): RiskScript {
        // Keys are rebuilt on every fetch, so newly served keys take effect without restarting.
        val signingKeys = signingKeys()
        val resp = api.head(kind)
        if (!resp.success) throw DynScriptException.ApiFailure("head")
        val head = resp.head ?: throw DynScriptException.EmptyHead()
        // A head with global version 0 counts as empty even when it is signed.
        if (head.globalVersion == 0L) throw DynScriptException.EmptyHead()
        if (!DynScriptSignature.verifyAny(signingKeys, DynScriptCanonical.head(head), resp.sig)) {
            throw DynScriptException.SignatureInvalid("head")
        }
        // This check runs after signature verification, so a stale-version error comes only from a
        // genuine head.
        if (head.globalVersion <= sinceVersion) {
            throw DynScriptException.StaleGlobalVersion(head.globalVersion, sinceVersion)
        }
        // Example: with now = 1000 and two enabled entries, (v3, notAfter 900) and (v2, notAfter
        // 0), v3 has expired, so v2 is chosen.
        val now = nowMillis()
        // A not_after of 0 never expires.
        val entry = head.entries
            .filter { it.enabled && (it.notAfter == 0L || it.notAfter > now) }
            .maxByOrNull { it.contentVersion }
            ?: throw DynScriptException.NoActiveScript()
        val blob = api.blob(kind, entry.scriptId, entry.contentVersion)
        if (!blob.success || !blob.found) throw DynScriptException.ApiFailure("blob")
        val sha256 = DynScriptSignature.sha256Hex(blob.content)
        // The computed hash must match both the head entry and the blob's own claim, compared
        // case-insensitively.
        if (!sha256.equals(entry.sha256, ignoreCase = true) || !sha256.equals(blob.contentSha256, ignoreCase = true)) {
            throw DynScriptException.ContentMismatch()
        }
        // The message uses this loader's kind and the head's appId, so a blob signed for another
        // app or kind fails verification.
        val blobMessage = DynScriptCanonical.blob(
            kind, head.appId, blob.scriptId, blob.contentVersion, blob.contentSha256, blob.notAfter,
        )
        if (!DynScriptSignature.verifyAny(signingKeys, blobMessage, blob.sig)) {
            throw DynScriptException.SignatureInvalid("blob")
        }
        return RiskScript(id = entry.scriptId, version = head.globalVersion, code = blob.content, checksum = sha256)
    }

    private suspend fun signingKeys(): List<String> {
        // A failed pubkeys call, or a list not signed by a root key, adds no keys; the pinned
        // initial keys still apply. With no root keys, no served list can pass.
        val served = runCatching { api.pubkeys(kind) }.getOrNull()
            ?.takeIf { keys -> DynScriptSignature.verifyAny(pinnedKeys.rootKeys, keys.canonicalMsg, keys.sig) }
            ?.keys
            .orEmpty()
        // With both pinned lists empty, this list is empty and every head fails its signature
        // check.
        return (pinnedKeys.initialSigningKeys + served).distinct()
    }

    companion object {
        const val KIND_RISK = "risk"
    }
}
