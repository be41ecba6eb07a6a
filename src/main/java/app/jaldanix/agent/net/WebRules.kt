package app.jaldanix.agent.net

/**
 * The web filter's rules: [blocked] holds normalised names and "*.name" patterns. While the
 * filter is not [enabled] nothing is blocked; [monitor] turns on the visit log.
 */
class WebRules(val enabled: Boolean, val blocked: List<String>, val monitor: Boolean) {

    /** The blocked pattern that [host] falls under, or null when it may resolve. */
    fun blockReason(host: String): String? =
        if (!enabled) null else blocked.firstOrNull { matches(host, it) }

    companion object {
        /** A pattern, with or without a leading "*.", matches its own name and every name under it. */
        fun matches(host: String, pattern: String): Boolean {
            val base = pattern.removePrefix("*.")
            return base.isNotEmpty() && (host == base || host.endsWith(".$base"))
        }
    }
}
