package com.yy.myuko.shared.presentation.navigation

/**
 * Diagnostic variants of the home first-screen flow on nav re-entry.
 * [current] is parsed from no input, so it is always [Off].
 */
enum class NavReentryDebugMode(val label: String) {
    Off("off"),
    DeferHomeContent("defer_home_content"),
    NoFilmCovers("no_film_covers");

    companion object {
        val current: NavReentryDebugMode by lazy {
            parse(null)
        }

        /**
         * Only the trimmed strings 1 and 2 select a diagnostic mode. Null, blank or any other
         * input gives Off.
         */
        fun parse(raw: String?): NavReentryDebugMode = when (raw?.trim()) {
            "1" -> DeferHomeContent
            "2" -> NoFilmCovers
            else -> Off
        }
    }
}

/** The debug system property [key] (android.os.SystemProperties); blank when unset or unreadable. */
fun readNavReentryDebugProperty(key: String): String = runCatching {
    Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String?
}.getOrNull().orEmpty()
