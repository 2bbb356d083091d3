package dev.oneoff.ytblock

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.util.Log

/**
 * The layers the device owner enforces. All are best-effort: each call is wrapped in `runCatching`
 * so one that fails does not abort the rest.
 */
object Lockdown {
    private const val TAG = "ytblock"
    private const val CHROME = "com.android.chrome"

    /**
     * User restrictions that protect the block from being weakened or undone.
     */
    private val RESTRICTIONS = listOf(
        UserManager.DISALLOW_CONFIG_VPN,         // cannot repoint, replace, or turn off our VPN
        UserManager.DISALLOW_CONFIG_PRIVATE_DNS, // cannot set a private-DNS hostname that bypasses us
        UserManager.DISALLOW_SAFE_BOOT,          // no safe mode
        UserManager.DISALLOW_ADD_USER,           // no second profile to reach YouTube from
        UserManager.DISALLOW_USER_SWITCH,
        UserManager.DISALLOW_FACTORY_RESET,      // no factory reset
    )

    fun admin(context: Context) = ComponentName(context, AdminReceiver::class.java)

    private fun dpm(context: Context) = context.getSystemService(DevicePolicyManager::class.java)

    fun isOwner(context: Context): Boolean = dpm(context).isDeviceOwnerApp(context.packageName)

    /** Apply every layer; does nothing unless we are device owner and blocking is enabled. */
    fun apply(context: Context) {
        // Every layer is gated on device ownership and on the user's enabled flag. Without
        // ownership these DevicePolicyManager calls would throw.
        if (!isOwner(context) || !Prefs.isEnabled(context)) return
        val dpm = dpm(context)
        val admin = admin(context)

        // Hide the YouTube apps first.
        hideApps(context)

        // Keep this app's VPN always on, without lockdown mode.
        runCatching { dpm.setAlwaysOnVpnPackage(admin, context.packageName, /*lockdown=*/ false) }
            .onFailure { Log.w(TAG, "always-on VPN refused", it) }

        // Each restriction has its own runCatching, so one rejected on this API level still lets
        // the others apply.
        RESTRICTIONS.forEach { runCatching { dpm.addUserRestriction(admin, it) } }

        // setUserControlDisabledPackages is API 30+: the user cannot force-stop or clear this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing this package list replaces any list that was set before.
            runCatching { dpm.setUserControlDisabledPackages(admin, listOf(context.packageName)) }
        }

        // Private DNS is pinned to opportunistic mode, so no custom DoT hostname can be set.
        runCatching { dpm.setGlobalPrivateDnsModeOpportunistic(admin) }

        // Chrome managed configuration: block the YouTube domains and turn off Chrome's own
        // DNS-over-HTTPS.
        runCatching {
            val r = Bundle().apply {
                putStringArray("URLBlocklist", Blocklist.DOMAINS.toTypedArray())
                putString("DnsOverHttpsMode", "off")
            }
            // Restrictions for Chrome are stored even if Chrome is not installed. They replace the
            // whole bundle Chrome had before.
            dpm.setApplicationRestrictions(admin, CHROME, r)
        }
    }

    fun hideApps(context: Context) {
        // hideApps is public and is called directly as well, so it repeats the owner and enabled
        // checks.
        if (!isOwner(context) || !Prefs.isEnabled(context)) return
        val dpm = dpm(context)
        val admin = admin(context)
        Blocklist.PACKAGES.forEach { runCatching { dpm.setApplicationHidden(admin, it, true) } }
    }

    /** Undo the enforced layers without giving up device ownership. */
    fun release(context: Context) {
        // Release ignores the enabled flag, so layers can be undone after blocking is turned off.
        if (!isOwner(context)) return
        val dpm = dpm(context)
        val admin = admin(context)
        Blocklist.PACKAGES.forEach { runCatching { dpm.setApplicationHidden(admin, it, false) } }
        // A null package clears the always-on VPN setting.
        runCatching { dpm.setAlwaysOnVpnPackage(admin, null, false) }
        RESTRICTIONS.forEach { runCatching { dpm.clearUserRestriction(admin, it) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { dpm.setUserControlDisabledPackages(admin, emptyList()) }
        }
        // An empty bundle clears the Chrome URL blocklist and the DoH setting that apply() pushed.
        runCatching { dpm.setApplicationRestrictions(admin, CHROME, Bundle()) }
    }

    /**
     * Release every layer, show the launcher icon again, and give up device ownership.
     */
    fun removeOwner(context: Context) {
        // The layers must be released while ownership is still held. After clearDeviceOwnerApp the
        // calls in release would fail and leave restrictions in place.
        release(context)
        AppIcon.setHidden(context, false)
        if (isOwner(context)) dpm(context).clearDeviceOwnerApp(context.packageName)
    }
}
