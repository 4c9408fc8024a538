/*
 * Decides whether a stored download part may resume from its checkpoint against a freshly
 * inspected source. There are three separate checks. The strict check matches source fingerprints
 * and protocol, and for HLS also the segment count. The structural check compares a stored HLS
 * structure snapshot and returns a decision with a reason string. The fallback check covers direct
 * sources that have no validators, and compares total length and canonical URL. All three only
 * read the entity and inspection fields.
 */
package com.yy.myuko.business.videodownload.source

import com.yy.myuko.business.videodownload.persistence.VideoPartEntity

fun canReuseCheckpoint(
    previous: VideoPartEntity,
    refreshed: DownloadSourceInspection,
): Boolean {
    // A missing fingerprint on either side means there is no strong validator, so the strict check
    // refuses. Direct sources without fingerprints go through the validator-less check instead.
    val previousFingerprint = previous.sourceFingerprint ?: return false
    val refreshedFingerprint = refreshed.fingerprint ?: return false
    if (previousFingerprint != refreshedFingerprint) return false
    if (previous.protocolType != refreshed.protocolType) return false
    // For HLS, a matching fingerprint still needs a positive, equal segment count, so stored 0 and
    // refreshed 0 returns false. Any other protocol passes at this point.
    return refreshed.protocolType != "hls" ||
        (previous.hlsSegmentCount > 0 && previous.hlsSegmentCount == refreshed.hlsSegmentCount)
}

/**
 * HLS 结构指纹续传判定。
 *
 * 不靠 URL/ETag，靠**源结构**（重抓播放列表所得）：存储的结构须绑定到旧 part 当前的源指纹才算数；
 * 段数不等或结构有差异 → [StructureReuseDecision.Different]（附差异说明）；信息不足 → [StructureReuseDecision.Unknown]。
 */
internal fun canReuseCheckpointByStructure(
    previous: VideoPartEntity,
    refreshed: DownloadSourceInspection,
    structure: StoredHlsStructure?,
): StructureReuseDecision {
    if (previous.protocolType != "hls" || refreshed.protocolType != "hls") {
        return StructureReuseDecision.Unknown("notHls")
    }
    val now = refreshed.hlsStructure ?: return StructureReuseDecision.Unknown("noRefreshedStructure")
    if (refreshed.fingerprint == null) {
        return StructureReuseDecision.Unknown("noRefreshedFingerprint")
    }
    if (structure == null) {
        return StructureReuseDecision.Unknown("noStoredStructure")
    }
    // The stored structure counts only if its strictFingerprint equals the part's current
    // fingerprint. Otherwise it may describe a different source snapshot.
    if (previous.sourceFingerprint == null || structure.strictFingerprint != previous.sourceFingerprint) {
        return StructureReuseDecision.Unknown("storedStructureNotBoundToCurrentFingerprint")
    }
    // A count mismatch becomes Different with both numbers, e.g. "segmentCount old=120 new=118".
    if (previous.hlsSegmentCount <= 0 || previous.hlsSegmentCount != refreshed.hlsSegmentCount) {
        return StructureReuseDecision.Different(
            "segmentCount old=${previous.hlsSegmentCount} new=${refreshed.hlsSegmentCount}",
        )
    }
    // A null difference yields Same, carrying the refreshed structure's fingerprint and the stored
    // hosts.
    val diff = structure.structure.firstDifference(now)
    return if (diff == null) {
        StructureReuseDecision.Same(now.fingerprint, structure.hosts)
    } else {
        StructureReuseDecision.Different(diff)
    }
}

/**
 * 双方都没有源指纹的 direct 源：总长度一致且规范化 URL 相同时才允许复用。
 */
fun canReuseCheckpointWithoutValidator(
    previous: VideoPartEntity,
    refreshed: DownloadSourceInspection,
    refreshedUrl: String,
): Boolean {
    // 只允许 direct→direct 的弱验证器补偿。
    if (previous.protocolType != "direct" || refreshed.protocolType != "direct") return false
    // If any fingerprint is present, the strict check is the one that applies, so this path
    // refuses.
    if (previous.sourceFingerprint != null || refreshed.fingerprint != null) return false

    // A zero or negative stored total counts as unknown, which gives false.
    val previousTotal = previous.totalBytes?.takeIf { it > 0L } ?: return false
    val refreshedLength = refreshed.contentLength ?: return false
    if (refreshedLength != previousTotal) return false
    // Any exception thrown while canonicalizing either URL gives false instead of propagating.
    return runCatching {
        canonicalResourceUrl(previous.sourceUrl) == canonicalResourceUrl(refreshedUrl)
    }.getOrDefault(false)
}
