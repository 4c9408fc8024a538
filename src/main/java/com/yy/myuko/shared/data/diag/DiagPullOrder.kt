package com.yy.myuko.shared.data.diag

/**
 * A remote order to pull this device's diagnostics, from the config value `<ticket>` or
 * `<ticket>|<expiresAtMs>`. An expired or malformed order parses to null.
 */
data class DiagPullOrder(val ticket: String, val expiresAtMs: Long?) {
    companion object {
        private val TICKET = Regex("[A-Za-z0-9_-]{1,64}")

        fun parse(value: String, nowMs: Long): DiagPullOrder? {
            val parts = value.trim().split('|')
            val ticket = parts[0].trim()
            if (!TICKET.matches(ticket)) return null
            val expires = parts.getOrNull(1)?.trim()?.let { it.toLongOrNull() ?: return null }
            if (expires != null && expires <= nowMs) return null
            return DiagPullOrder(ticket, expires)
        }
    }
}
