package dev.oneoff.ytblock

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * The user-visible shell. Disabling the launcher `activity-alias` removes the icon from the home
 * screen without clearing data.
 */
object AppIcon {
    private fun launcher(context: Context) =
        ComponentName(context, "${context.packageName}.Launcher")

    /**
     * Only an explicit DISABLED counts as hidden. DEFAULT leaves the manifest's enabled state in
     * force, so the icon shows again.
     */
    fun isHidden(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(launcher(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    /**
     * DONT_KILL_APP keeps this process and its VPN running while the component state changes.
     */
    fun setHidden(context: Context, hidden: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            launcher(context),
            if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.DONT_KILL_APP,
        )
    }
}
