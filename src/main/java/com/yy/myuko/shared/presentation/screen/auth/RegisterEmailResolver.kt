/*
 * Turns raw register input into a resolution. With no '@', the selected suffix is appended.
 * Otherwise, the typed domain is accepted only if it matches a listed suffix, ignoring case.
 */
package com.yy.myuko.shared.presentation.screen.auth

fun resolveRegisterEmail(
    rawInput: String,
    emailSuffixes: List<String>,
    suffixIndex: Int,
): RegisterEmailResolution {
    val typed = rawInput.trim()
    if (typed.isEmpty()) return RegisterEmailResolution.Empty

    val atIndex = typed.indexOf('@')
    if (atIndex < 0) {
        // An out-of-range suffixIndex gives an empty suffix, so the email is just the prefix.
        val suffix = emailSuffixes.getOrNull(suffixIndex).orEmpty()
        return RegisterEmailResolution.Ready(
            email = typed + suffix,
            emailPrefix = typed,
            suffixIndex = null,
            hasExplicitSuffix = false,
        )
    }

    val domain = typed.substring(atIndex)
    val matchedIndex = emailSuffixes.indexOfFirst { suffix ->
        suffix.equals(domain, ignoreCase = true)
    }
    if (matchedIndex < 0) return RegisterEmailResolution.UnsupportedSuffix

    return RegisterEmailResolution.Ready(
        email = typed,
        emailPrefix = typed.substring(0, atIndex),
        suffixIndex = matchedIndex,
        hasExplicitSuffix = true,
    )
}
