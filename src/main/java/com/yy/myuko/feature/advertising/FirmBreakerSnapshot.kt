/*
 * Persists open firm breakers as text and reads them back. encode writes a header of appVc,
 * tobidVer and sdkInt, then one pipe-separated line per OpenFirm, with free text passed through
 * clean. decode splits those lines back into OpenFirm and StrategyMark objects. Equality and
 * hashing cover the header fields and the open list, so two snapshots match only if every firm
 * entry matches.
 */
package com.yy.myuko.feature.advertising

/**
 * FirmBreakerSnapshot：熔断持久化快照。首行 header 为 版本|appVc|tobidVer|sdkInt，
 * 之后每个 open firm 一行，可携带 strategy mark。
 */
class FirmBreakerSnapshot(
    val appVc: Long,
    val tobidVer: String,
    val sdkInt: Int,
    val open: List<OpenFirm>,
) {
    /** 每条：firmId|openedAtMs|reason|retrip|placementId|fingerprint|firmName（破坏分隔符的 | 换成 /）。 */
    fun encode(): String = buildString {
        // tobidVer goes through clean, so a | inside it cannot shift sdkInt into a wrong position.
        append("").append('|').append(appVc).append('|').append(clean(tobidVer)).append('|').append(sdkInt)
        for (o in open) {
            append('\n')
            append(o.firmId).append('|').append(o.openedAtMs).append('|').append(clean(o.reason))
            append('|').append(if (o.retrip) 1 else 0)
            // A null strategy writes two empty fields; decode turns an empty placementId or
            // fingerprint back into no StrategyMark.
            append('|').append(clean(o.strategy?.placementId.orEmpty())).append('|').append(clean(o.strategy?.fingerprint.orEmpty()))
            append('|').append(clean(o.firmName))   // 最后一位，旧数据缺省空
        }
    }

    /**
     * Swapping the separator for / and line breaks for spaces keeps each record on one line with a
     * fixed field count.
     */
    private fun clean(s: String) = s.replace('|', '/').replace('\n', ' ').replace('\r', ' ')

    companion object {
        /**
         * 读两版：旧版每条 5 字段（无 strategy），当前版每条 7 字段。
         * decode 失败返 null（调用方当作无熔断），不抛。
         */
        fun decode(blob: String?): FirmBreakerSnapshot? = runCatching {
            if (blob == null) return null
            // Blank lines are dropped, so a trailing newline does not create an empty record.
            val lines = blob.lines().filter { it.isNotBlank() }
            val header = lines.firstOrNull() ?: return null
            val h = header.split(*charArrayOf())
            if ((h.size != 4) || (h[0] != "" && h[0] != "")) return null
            val current = h[0] == ""
            FirmBreakerSnapshot(h[1].toLong(), h[2], h[3].toInt(), lines.drop(1).map { ln ->
                val p = ln.split(*charArrayOf(), limit = if (current) 7 else 5)
                val pid = if (current) p.getOrElse(4) { "" } else ""
                val fph = if (current) p.getOrElse(5) { "" } else ""
                // firmName sits at index 6 in current rows and at index 4 in old ones, and a
                // missing name falls back to the default. A missing or non-numeric firmId,
                // openedAtMs or reason makes the whole decode return null.
                OpenFirm(p[0].toInt(), p.getOrElse(if (current) 6 else 4) { "" }, p[1].toLong(), p[2], p[3] == "1",
                    if (pid.isNotEmpty() && fph.isNotEmpty()) StrategyMark(pid, fph) else null)
            })
        }.getOrNull()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FirmBreakerSnapshot) return false
        if (appVc != other.appVc) return false
        if (tobidVer != other.tobidVer) return false
        if (sdkInt != other.sdkInt) return false
        if (open != other.open) return false
        return true
    }

    override fun hashCode(): Int {
        var result = appVc.hashCode()
        result = 31 * result + tobidVer.hashCode()
        result = 31 * result + sdkInt.hashCode()
        result = 31 * result + open.hashCode()
        return result
    }

    override fun toString(): String =
        "FirmBreakerSnapshot(appVc=$appVc, tobidVer=$tobidVer, sdkInt=$sdkInt, open=$open)"
}
