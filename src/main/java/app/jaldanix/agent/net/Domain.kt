package app.jaldanix.agent.net

/** Normalization and classification of domain names seen in DNS lookups. */
object Domain {

    /** Lowercase hostname, or null if it's not a plausible domain (IP literal, label junk). */
    fun normalize(input: String?, keepWildcard: Boolean = false): String? {
        if (input == null || input.isBlank()) return null
        var h = input.trim().lowercase()
        val scheme = h.indexOf("://"); if (scheme >= 0) h = h.substring(scheme + 3)
        val slash = h.indexOfFirst { it == '/' || it == '?' || it == '#' }; if (slash >= 0) h = h.substring(0, slash)
        val colon = h.lastIndexOf(':'); if (colon > 0 && h.substring(colon + 1).all { it.isDigit() }) h = h.substring(0, colon)
        h = h.trimEnd('.')
        val wild = h.startsWith("*.")
        if (wild) h = h.substring(2)
        if (h.isEmpty() || h.length > 253 || !h.contains('.')) return null
        for (label in h.split('.')) {
            if (label.isEmpty() || label.length > 63 || label[0] == '-' || label.last() == '-') return null
            if (!label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }) return null
        }
        if (h.split('.').last().all { it.isDigit() }) return null // IPv4 literal
        return if (wild && keepWildcard) "*.$h" else h
    }

    private val multiSuffix = setOf(
        "co.uk", "org.uk", "ac.uk", "gov.uk", "me.uk", "ltd.uk", "plc.uk",
        "co.in", "net.in", "org.in", "gov.in", "ac.in", "edu.in", "res.in",
        "com.au", "net.au", "org.au", "edu.au", "gov.au", "id.au", "asn.au",
        "co.nz", "org.nz", "net.nz", "co.za", "org.za", "co.jp", "ne.jp",
        "or.jp", "ac.jp", "co.kr", "or.kr", "com.br", "net.br", "org.br",
        "com.cn", "net.cn", "org.cn", "com.hk", "com.sg", "com.my", "com.mx",
        "com.tr", "com.ar", "com.pk", "com.bd", "co.id", "com.ph", "com.vn",
    )

    /** Registrable parent domain for group expansion: the last two labels, or the last three
     *  under a multi-part suffix. Returns null if the host isn't a valid domain. */
    fun registrable(host: String): String? {
        val h = normalize(host) ?: return null
        val p = h.split('.')
        if (p.size <= 2) return h
        val last2 = p[p.size - 2] + "." + p.last()
        return if (last2 in multiSuffix) p.takeLast(3).joinToString(".") else last2
    }

    /** Service and infrastructure domain families that are not web destinations. */
    val background = listOf(
        "gstatic.com", "googleapis.com", "googleusercontent.com", "googlesyndication.com",
        "googletagmanager.com", "google-analytics.com", "doubleclick.net",
        "googlevideo.com", "akamaized.net", "akamai.net",
        "edgekey.net", "edgesuite.net", "cloudfront.net", "cloudflare.com", "cloudflareinsights.com",
        "fastly.net", "cdninstagram.com", "msftconnecttest.com", "msedge.net",
        "windowsupdate.com", "microsoft.com", "office.net",
        "bing.net", "azureedge.net", "trafficmanager.net", "digicert.com", "sectigo.com",
        "letsencrypt.org", "mozilla.net", "mozilla.org", "firefox.com", "jsdelivr.net",
        "hotjar.com", "segment.io", "sentry.io",
        "nr-data.net", "scorecardresearch.com", "criteo.com",
        "amazon-adsystem.com", "app-measurement.com", "branch.io", "onesignal.com",
        "agent-home.example", "companion-site.example", "adguard-dns.com",
        // mobile ecosystem services
        "connectivitycheck.android.com", "android.clients.google.com",
        "googleadservices.com", "crashlytics.com", "firebaseio.com",
        "firebaseinstallations.googleapis.com",
        "hicloud.com", "dbankcloud.com",
        "heytapmobi.com", "coloros.com",
        "samsungcloud.com", "samsungosp.com",
        // infrastructure names (never web destinations)
        "local", "arpa", "home", "internal",
    )

    fun isBackground(host: String) = background.any { WebRules.matches(host, "*.$it") }
}
