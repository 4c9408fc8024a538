/*
 * Checks that a bundle's native libraries hold together under a single ABI. soByAbi groups lib
 * entry names into per-ABI library sets. check then picks the first supported ABI that carries any
 * library and requires every carried or declared library to be present there. Malformed lib
 * entries come out of BundleEntries.soOf as BundleRejectedException and are returned as Rejected.
 */
package com.yy.myuko.core.bundle

/**
 * ABI 覆盖校验：声明的原生库与携带的 `.so` 必须在所选 ABI 下自洽。
 */
object AbiCoverage {

    sealed interface Result {
        /** [abi] 为运行时采用的首选 ABI；未携带也未声明原生库时为 null。 */
        class Ok(val abi: String?) : Result
        class Rejected(val reason: String) : Result
    }

    fun check(entryNames: Collection<String>, supportedAbis: List<String>, declared: List<NativeLib>): Result {
        // BundleEntries 对异常 entry 抛 BundleRejectedException，这里收敛为 Rejected 结果。
        val carried = try {
            soByAbi(entryNames)
        } catch (e: BundleRejectedException) {
            return Result.Rejected(e.reason)
        }
        val carriedNames = carried.values.flatten().toSet()
        // This is the union across all ABIs plus the declared names. For example, if arm64-v8a
        // carries liba.so and x86 carries libb.so, arm64-v8a is chosen and the result is
        // so_missing:arm64-v8a/libb.so.
        val required = carriedNames + declared.map { it.name }
        if (required.isEmpty()) return Result.Ok(abi = null)

        // An ABI is a key of carried only if it has a library entry. So when libraries are
        // declared but nothing is carried, the result is abi_missing.
        val chosen = supportedAbis.firstOrNull { it in carried }
            ?: return Result.Rejected("abi_missing:" + supportedAbis.joinToString("|"))
        // 只校验所选 ABI 下的 so 覆盖；其他 ABI 的集合不要求与所选 ABI 一致。
        val missing = required.filter { it !in carried.getValue(chosen) }.sorted()
        if (missing.isNotEmpty()) return Result.Rejected("so_missing:$chosen/${missing.joinToString(",")}")
        return Result.Ok(chosen)
    }

    /** ABI -> 该 ABI 下携带的原生库名集合。 */
    @Throws(BundleRejectedException::class)
    fun soByAbi(entryNames: Collection<String>): Map<String, Set<String>> {
        val out = mutableMapOf<String, MutableSet<String>>()
        for (name in entryNames) {
            val so = BundleEntries.soOf(name) ?: continue
            out.getOrPut(so.abi) { mutableSetOf() }.add(so.name)
        }
        return out
    }
}
