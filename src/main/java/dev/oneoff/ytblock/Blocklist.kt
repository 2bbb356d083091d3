package dev.oneoff.ytblock

/**
 * The YouTube surface. Pure and unit-testable: a host is blocked for itself and every subdomain.
 */
object Blocklist {
    val DOMAINS = listOf(
        // Player + watch pages, and their short forms.
        "youtube.com", "youtu.be", "yt.be",
        // Nocookie embeds and the kids/education/gaming satellites.
        "youtube-nocookie.com", "youtubekids.com", "youtubeeducation.com",
        "youtubegaming.com",
        // Video bytes, thumbnails and the ggpht avatar hosts.
        "googlevideo.com", "ytimg.com", "yt3.ggpht.com", "yt4.ggpht.com",
        // TV and app APIs, plus the frontends/embedded player.
        "youtubei.googleapis.com", "youtube.googleapis.com",
        "youtubeembeddedplayer.googleapis.com",
        "youtube-ui.l.google.com", "wide-youtube.l.google.com",
    )

    /**
     * Packages to hide. YouTube itself, its modded forks and the alternative frontends.
     */
    val PACKAGES = listOf(
        "com.google.android.youtube",
        "com.google.android.apps.youtube.kids",
        "com.google.android.apps.youtube.music",
        "com.google.android.apps.youtube.creator",
        "com.google.android.youtube.tv",
        "app.revanced.android.youtube",
        "app.rvx.android.youtube",
        "com.vanced.android.youtube",
        "org.schabi.newpipe",
        "com.github.libretube",
    )

    /** True if [name] is a YouTube surface: one of [DOMAINS] or any subdomain of one. */
    fun isBlocked(name: String): Boolean {
        val h = name.trim().trimEnd('.').lowercase()
        // A blank or all-dot name matches nothing instead of falling through to the suffix test.
        if (h.isEmpty()) return false
        // The leading dot keeps look-alikes out: "notyoutube.com" does not end with
        // ".youtube.com", while "m.youtube.com" does.
        return DOMAINS.any { d -> h == d || h.endsWith(".$d") }
    }
}
