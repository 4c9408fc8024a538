/*
 * Turns a native-call throwable into a Fallback reason tag. An incompatible-JNA message within the
 * first eight causes wins and carries the version after "Found:". Otherwise the chain's class
 * names decide.
 */
@file:JvmName("AddressingNativeGuardKt")

package com.yy.myuko.component.ktor.addressing

/** JNA 版本漂移 Error 文案中提取第一段版本号（Found: 5.18 / 5.18.1），供上报分型。 */
private val JNA_FOUND_PATTERN: Regex = Regex("""Found:\s*([0-9]+(?:\.[0-9]+)*)""")

/** 沿 cause 链最多 8 层分类异常为显式 Fallback（可分型 JNA 不兼容 vs 其它链接/类错误）。 */
public fun classifyAddressingNativeFailure(throwable: Throwable): AddressingNativeResult.Fallback {
    val chain = generateSequence(throwable) { it.cause }.take(8).toList()
    val incompatible = chain.firstOrNull {
        it.message?.contains("incompatible JNA native library") == true
    }
    if (incompatible != null) {
        val found = JNA_FOUND_PATTERN.find(incompatible.message ?: "")?.groupValues?.get(1)
        return AddressingNativeResult.Fallback("incompatible", found)
    }
    val names = chain.map { it::class.simpleName }
    // A chain holding both link and class-definition errors is tagged ule, because that check
    // comes first.
    return when {
        "UnsatisfiedLinkError" in names -> AddressingNativeResult.Fallback("ule", null)
        "NoClassDefFoundError" in names -> AddressingNativeResult.Fallback("ncdfe", null)
        else -> AddressingNativeResult.Fallback("other", null)
    }
}
