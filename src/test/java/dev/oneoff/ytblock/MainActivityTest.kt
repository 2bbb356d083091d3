/*
 * Exercises the main screen the way a user would, through Phone. Each test opens the app from its
 * launcher entry, compares the printed screen lines, taps buttons by their text and fills PIN
 * dialogs. It then checks the toasts, prefs, VPN state and device-policy effects that follow.
 * Device owner mode comes from the DevicePolicyManager shadow, and Robolectric gives each test a
 * fresh application.
 */
package dev.oneoff.ytblock

import android.app.Activity
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.UserManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()
    private val app = phone.app
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Start.screen prints buttons in brackets, so this is how a button appears among the lines.
     */
    private fun button(id: Int) = "[${text(id)}]"
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Makes this app device owner, with the YouTube apps installed for it to hide. */
    private fun owner() {
        // The shadow now reports Lockdown's admin component as device owner, and each blocklisted
        // package is installed so that it can be hidden.
        shadowOf(dpm).setDeviceOwner(Lockdown.admin(app))
        Blocklist.PACKAGES.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
    }

    @Test
    fun opensInBasicModeWithThePrivateDnsWarning() {
        // Only the basic screen warns about this setting; the owner-mode test below sets the same
        // value and expects no warning.
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        assertEquals(
            listOf(
                text(R.string.app_name),
                text(R.string.status_off),
                text(R.string.mode_basic, "dev.oneoff.ytblock/.AdminReceiver"),
                text(R.string.warn_private_dns),
                button(R.string.set_pin),
            ),
            phone.open(),
        )
    }

    @Test
    fun opensInDeviceOwnerModeWithIconAndRemoveButtons() {
        owner()
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        assertEquals(
            listOf(
                text(R.string.app_name),
                text(R.string.status_off),
                text(R.string.mode_owner),
                button(R.string.set_pin),
                button(R.string.hide_icon),
                button(R.string.remove_owner),
            ),
            phone.open(),
        )
    }

    @Test
    fun setPinRefusesShortAndMismatchedPinsThenStoresAHash() {
        phone.open()
        phone.tap(text(R.string.set_pin))
        // The two fields take the PIN and its repeat. Three digits are refused while four are
        // accepted below, and the next case shows the repeat is compared.
        phone.answer("123", "123")
        assertEquals(text(R.string.pin_too_short), toast())
        phone.tap(text(R.string.set_pin))
        phone.answer("1234", "1243")
        assertEquals(text(R.string.pin_mismatch), toast())
        assertFalse(Prefs.hasPin(app))

        phone.tap(text(R.string.set_pin))
        phone.answer("1234", "1234")
        assertTrue(button(R.string.turn_on) in phone.lines())
        // The raw PIN must not appear among the stored pref values, yet checkPin still accepts it.
        val stored = app.getSharedPreferences("ytblock", 0).all.values
        assertFalse("1234" in stored)
        assertTrue(Prefs.checkPin(app, "1234"))
    }

    @Test
    fun turnOnAsksConsentAndStartsTheVpn() {
        Prefs.setPin(app, "1234")
        phone.open()
        phone.tap(text(R.string.turn_on))
        // Without the null prepare result that Phone.turnOn sets, consent is needed, so tapping
        // starts the consent activity for a result. A cancelled result leaves blocking off.
        val consent = shadowOf(phone.screen).nextStartedActivityForResult
        shadowOf(phone.screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(text(R.string.vpn_denied), toast())
        assertFalse(Prefs.isEnabled(app))

        phone.tap(text(R.string.turn_on))
        val again = shadowOf(phone.screen).nextStartedActivityForResult
        shadowOf(phone.screen).receiveResult(again.intent, Activity.RESULT_OK, null)
        // Runs the service start that the OK result led to.
        phone.settle()
        assertTrue(Prefs.isEnabled(app))
        assertTrue(BlockVpnService.running)
        assertTrue(phone.lines().containsAll(listOf(text(R.string.status_on), button(R.string.turn_off))))
    }

    @Test
    fun turnOffTakesTheRightPinOnly() {
        phone.turnOn()
        phone.tap(text(R.string.turn_off))
        phone.answer("9999")
        assertEquals(text(R.string.pin_wrong), toast())
        assertTrue(BlockVpnService.running)

        phone.tap(text(R.string.turn_off))
        phone.answer("1234")
        assertFalse(Prefs.isEnabled(app))
        assertFalse(BlockVpnService.running)
        assertTrue(text(R.string.status_off) in phone.lines())
    }

    @Test
    fun fiveWrongPinsLockTurnOffFor30Minutes() {
        phone.turnOn()
        // After five wrong PINs in a row, the sixth tap only gets the lockout toast naming 30
        // minutes, and the VPN stays up.
        repeat(5) {
            phone.tap(text(R.string.turn_off))
            phone.answer("0000")
        }
        phone.tap(text(R.string.turn_off))
        assertEquals(text(R.string.pin_locked, 30), toast())
        assertTrue(BlockVpnService.running)
    }

    @Test
    fun deviceOwnerTurnOnAppliesTheLockdownAndTurnOffReleasesIt() {
        owner()
        phone.turnOn()
        val admin = Lockdown.admin(app)
        val um = app.getSystemService(UserManager::class.java)!!
        // Turning on as owner hides every blocklisted package and bars VPN settings and factory
        // reset. It also gives Chrome a managed config that blocks the same domains by URL and
        // turns DNS over HTTPS off.
        assertTrue(Blocklist.PACKAGES.all { dpm.isApplicationHidden(admin, it) })
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        val chrome = dpm.getApplicationRestrictions(admin, "com.android.chrome")
        assertEquals(Blocklist.DOMAINS, chrome.getStringArray("URLBlocklist")!!.toList())
        assertEquals("off", chrome.getString("DnsOverHttpsMode"))

        phone.tap(text(R.string.turn_off))
        phone.answer("1234")
        // Turning off with the PIN undoes the hiding and the VPN restriction and empties Chrome's
        // managed config.
        assertFalse(Blocklist.PACKAGES.any { dpm.isApplicationHidden(admin, it) })
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN))
        assertTrue(dpm.getApplicationRestrictions(admin, "com.android.chrome").isEmpty)
    }

    @Test
    fun hidingTheIconAsksFirstAndShowingDoesNot() {
        owner()
        phone.open()
        phone.tap(text(R.string.hide_icon))
        // With no fields, this only presses the confirmation's positive button; showing the icon
        // again takes no dialog.
        phone.answer()
        assertTrue(AppIcon.isHidden(app))
        assertTrue(button(R.string.show_icon) in phone.lines())
        phone.tap(text(R.string.show_icon))
        assertFalse(AppIcon.isHidden(app))
    }

    @Test
    fun removeOwnerAsksPinAndConfirmationThenReleasesAll() {
        owner()
        phone.turnOn()
        AppIcon.setHidden(app, true)
        phone.tap(text(R.string.remove_owner))
        // The PIN dialog comes first, then a confirmation with no fields. Afterwards blocking, the
        // hidden icon and the hidden packages are all undone.
        phone.answer("1234")
        phone.answer()
        assertFalse(Prefs.isEnabled(app))
        assertFalse(BlockVpnService.running)
        assertFalse(AppIcon.isHidden(app))
        assertFalse(dpm.isApplicationHidden(Lockdown.admin(app), Blocklist.PACKAGES[0]))
    }

    @Test
    fun secretCodeOpensTheScreen() {
        // The system's part: the dialer's broadcast goes to the receiver that the manifest names.
        val dialed = Intent("android.telephony.action.SECRET_CODE", Uri.parse("android_secret_code://9825625"))
        // Exactly one receiver must match the action and data. It is built by reflection and given
        // the intent as the system would deliver it.
        val receiver = app.packageManager.queryBroadcastReceivers(dialed, 0).single().activityInfo.name
        (Class.forName(receiver).getConstructor().newInstance() as BroadcastReceiver).onReceive(app, dialed)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun adminReceiverIsADeviceAdminWithItsPolicies() {
        // DeviceAdminInfo reads the receiver's admin meta-data, hence GET_META_DATA. Matching
        // exactly one receiver for the enable action ties the manifest entry to Lockdown's
        // component.
        val found = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName),
            PackageManager.GET_META_DATA,
        ).single()
        assertEquals(Lockdown.admin(app), DeviceAdminInfo(app, found).component)
    }
}
