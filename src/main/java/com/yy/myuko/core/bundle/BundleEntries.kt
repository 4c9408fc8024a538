package com.yy.myuko.core.bundle

/**
 * 业务包 zip 条目的结构解析。
 *
 * 原生库条目规范为 `lib/<abi>/lib<name>.so`。`lib/` 下不符合该层级或文件名规则的条目
 * 以 [BundleRejectedException] 拒绝，由调用点收敛为各自的结果类型。
 */
internal object BundleEntries {

    /** `lib/<abi>/lib<name>.so`（规范层级）。 */
    internal class So(val abi: String, val name: String)

    /**
     * The ABI is exactly one path segment, and the kept name includes "lib" and ".so". So
     * lib/arm64-v8a/libfoo.so gives arm64-v8a and libfoo.so.
     */
    private val SO_ENTRY = Regex("""^lib/([A-Za-z0-9_-]+)/(lib[A-Za-z0-9._+-]+\.so)$""")

    /**
     * `lib/` 下的条目：符合规范即返回结构；格式非法（深度非法、文件名不合规等）就地拒绝；
     * 目录项与 `lib/` 之外的条目返回 null（不属原生库载荷）。
     */
    @Throws(BundleRejectedException::class)
    fun soOf(entryName: String): So? {
        /**
         * Directory entries such as lib/ or lib/x86/ return null here instead of being rejected by
         * the pattern.
         */
        if (!entryName.startsWith("lib/") || entryName.endsWith("/")) return null
        val m = SO_ENTRY.matchEntire(entryName)
            ?: throw BundleRejectedException("abi_cover", "bad_so_entry:$entryName")
        return So(abi = m.groupValues[1], name = m.groupValues[2])
    }

}
