package com.yy.myuko.component.ktor.addressing

/**
 * Guards the first call into the native addressing library: a failure to load or link it gives
 * null (addressing off) instead of a crash, and every outcome goes to the result callback.
 */
object AddressingNativeGuard {
    @Volatile
    private var onResult: ((AddressingNativeResult) -> Unit)? = null

    fun setOnResult(callback: (AddressingNativeResult) -> Unit) {
        onResult = callback
    }

    /** Runs [block]; a [Throwable] from it is classified, reported and gives null. */
    fun <T : Any> create(block: () -> T): T? {
        val created = try {
            block()
        } catch (t: Throwable) {
            report(classifyAddressingNativeFailure(t))
            return null
        }
        report(AddressingNativeResult.Ok)
        return created
    }

    private fun report(result: AddressingNativeResult) {
        runCatching { onResult?.invoke(result) }
    }
}
