package com.yy.myuko.feature.telemetry.exporter

/**
 * 普通日志异常
 */
internal class LogException(
    private val exceptionType: String,
    private val exceptionMessage: String?,
    private val stackTraceString: String?
) : Exception(exceptionMessage) {
    init {
        // Sentry reads the frames of the throwable it is given: the original ones, not these.
        stackTraceString?.let(::stackTraceFrames)?.takeIf { it.isNotEmpty() }?.let { stackTrace = it }
    }

    /**
     * The message always starts with the type, and a null message becomes "Unknown error".
     */
    override val message: String
        get() = "$exceptionType: ${exceptionMessage ?: "Unknown error"}"

    override fun toString(): String = message
}

private val STACK_FRAME = Regex("""at (?:\S+/)?([^(\s]+)\.([^.(]+)\(([^:)]*)(?::(\d+))?\)""")

/**
 * The frames of a [Throwable.stackTraceToString] text up to its first cause or suppressed block,
 * e.g. "at a.B.c(B.kt:12)" gives a.B, c, B.kt, 12.
 */
internal fun stackTraceFrames(text: String): Array<StackTraceElement> =
    text.lineSequence()
        .map { it.trim() }
        .takeWhile { !it.startsWith("Caused by:") && !it.startsWith("Suppressed:") }
        .mapNotNull { STACK_FRAME.matchEntire(it)?.destructured }
        .map { (className, method, file, line) ->
            val native = file == "Native Method"
            StackTraceElement(
                className,
                method,
                file.takeUnless { native || it == "Unknown Source" },
                line.toIntOrNull() ?: if (native) -2 else -1,
            )
        }
        .toList()
        .toTypedArray()
