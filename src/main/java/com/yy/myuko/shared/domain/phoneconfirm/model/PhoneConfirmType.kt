package com.yy.myuko.shared.domain.phoneconfirm.model

/** What a phone confirmation asks the user to approve: a login elsewhere, or an unlock. */
enum class PhoneConfirmType(val wire: String) {
    Login("login"),
    Unlock("unlock");

    companion object {
        /** The type the server names, matched ignoring case and spaces; null when unknown. */
        fun fromWire(value: String?): PhoneConfirmType? {
            val v = value?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.wire == v }
        }
    }
}
