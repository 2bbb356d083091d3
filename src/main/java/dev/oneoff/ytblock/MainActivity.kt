/*
 * Builds its screen in code and, on each resume and after each action, redraws it in refresh()
 * from Prefs, Lockdown, BlockVpnService.running and the system private DNS setting. The primary
 * button first forces a PIN to be set, then switches blocking on without a PIN or off behind
 * askPin. Turning on goes through VPN consent and onActivityResult, which then stores the flag,
 * calls Lockdown.apply and starts the service. Owner removal and turning off both pass through
 * askPin, which defers to Prefs for the lockout and the PIN check.
 */
package dev.oneoff.ytblock

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    /**
     * These views are created in onCreate and rewritten by refresh, so refresh must not run before
     * onCreate has assigned them.
     */
    private lateinit var status: TextView
    private lateinit var mode: TextView
    private lateinit var warning: TextView
    private lateinit var primary: Button
    private lateinit var removeOwner: Button
    private lateinit var iconToggle: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = dp(20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        status = TextView(this).apply { textSize = 24f }
        mode = TextView(this).apply { textSize = 15f; setTextIsSelectable(true) }
        warning = TextView(this).apply {
            textSize = 15f
            // The ARGB literal is larger than Int.MAX_VALUE, so Kotlin types it as Long and it has
            // to be converted with toInt().
            setTextColor(0xFFB3261E.toInt())
        }
        primary = Button(this).apply { setOnClickListener { onPrimary() } }
        iconToggle = Button(this).apply { setOnClickListener { onIconToggle() } }
        removeOwner = Button(this).apply {
            text = getString(R.string.remove_owner)
            // Removing the owner asks for the PIN first and then asks for a second confirmation in
            // a dialog.
            setOnClickListener { askPin { confirmRemoveOwner() } }
        }

        // The cast to LinearLayout.LayoutParams only works after addView, because addView is what
        // gives each child params of that type.
        for (v in listOf(status, mode, warning, primary, iconToggle, removeOwner)) {
            root.addView(v)
            (v.layoutParams as LinearLayout.LayoutParams).topMargin = dp(16)
        }

        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // Redrawing on resume picks up changes made while away, such as on the VPN consent screen
        // or in system settings.
        refresh()
    }

    private fun refresh() {
        val on = Prefs.isEnabled(this)
        val owner = Lockdown.isOwner(this)
        val running = BlockVpnService.running

        // There are three states: enabled and running, enabled but not running, and otherwise off,
        // which includes running while the flag is false.
        status.text = getString(
            when {
                on && running -> R.string.status_on
                on -> R.string.status_stopped
                else -> R.string.status_off
            }
        )

        // In basic mode the component name is formatted into the text, for example
        // "dev.oneoff.ytblock/.AdminReceiver", and the view is selectable so it can be copied.
        mode.text = if (owner) getString(R.string.mode_owner)
        else getString(R.string.mode_basic, "$packageName/.AdminReceiver")

        // This is null when unset, and only the exact value "hostname" shows the warning, and then
        // only outside owner mode.
        val privateDns = Settings.Global.getString(
            contentResolver, "private_dns_mode"
        )
        warning.text = if (!owner && privateDns == "hostname") {
            getString(R.string.warn_private_dns)
        } else {
            ""
        }
        // An empty warning is set to GONE so that its 16dp top margin does not leave a gap.
        warning.visibility = if (warning.text.isEmpty()) View.GONE else View.VISIBLE

        // The label follows the same order of cases as onPrimary, so the two have to be changed
        // together.
        primary.text = getString(
            when {
                !Prefs.hasPin(this) -> R.string.set_pin
                on && running -> R.string.turn_off
                else -> R.string.turn_on
            }
        )
        removeOwner.visibility = if (owner) View.VISIBLE else View.GONE
        // The icon toggle is only offered in Device Owner mode.
        iconToggle.visibility = if (owner) View.VISIBLE else View.GONE
        iconToggle.text = getString(
            if (AppIcon.isHidden(this)) R.string.show_icon else R.string.hide_icon
        )
    }

    // -- actions --------------------------------------------------------------

    private fun onPrimary() {
        // Setting the PIN comes first, so on and off are only offered once a PIN exists, and only
        // turning off asks for it.
        when {
            !Prefs.hasPin(this) -> setPin()
            Prefs.isEnabled(this) && BlockVpnService.running -> askPin { turnOff() }
            else -> turnOn()
        }
    }

    private fun turnOn() {
        // prepare returns null once consent is already held, and the code then calls
        // onActivityResult directly with RESULT_OK so that both routes share one path.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN)
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null)
        }
    }

    @Deprecated("Framework Activity; no AndroidX here to replace it with.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN) return
        // If consent is refused, a toast is shown and nothing is stored or started.
        if (resultCode != RESULT_OK) {
            toast(R.string.vpn_denied)
            return
        }
        Prefs.setEnabled(this, true)
        Lockdown.apply(this)
        BlockVpnService.start(this)
        // The state is redrawn now and again after 800 ms, in case BlockVpnService.running changes
        // after start returns.
        refreshSoon()
    }

    private fun turnOff() {
        Prefs.setEnabled(this, false)
        Lockdown.release(this)
        BlockVpnService.stop(this)
        refreshSoon()
    }

    private fun onIconToggle() {
        // Showing the icon again needs no confirmation, but hiding it does.
        if (AppIcon.isHidden(this)) {
            AppIcon.setHidden(this, false)
            refresh()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.hide_icon)
            .setMessage(R.string.hide_icon_confirm)
            .setPositiveButton(R.string.hide_icon) { _, _ ->
                AppIcon.setHidden(this, true)
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmRemoveOwner() {
        AlertDialog.Builder(this)
            .setMessage(R.string.remove_owner_confirm)
            .setPositiveButton(R.string.remove_owner) { _, _ ->
                turnOff()
                // turnOff runs first, so the flag is cleared and Lockdown.release is called before
                // removeOwner.
                Lockdown.removeOwner(this)
                refreshSoon()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // -- PIN dialogs ----------------------------------------------------------

    private fun setPin() {
        val a = pinField(R.string.pin_hint)
        val b = pinField(R.string.pin_again_hint)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(a)
            addView(b)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.set_pin)
            .setMessage(R.string.pin_explain)
            .setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val pin = a.text.toString()
                // Length is checked before the match, so "123" typed twice is rejected as too
                // short, and on either error the dialog closes and the user has to start over.
                when {
                    pin.length < 4 -> toast(R.string.pin_too_short)
                    pin != b.text.toString() -> toast(R.string.pin_mismatch)
                    else -> {
                        // Prefs.setPin also clears the failure count and any lockout.
                        Prefs.setPin(this, pin)
                        refresh()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun askPin(then: () -> Unit) {
        val locked = Prefs.lockedFor(this)
        if (locked > 0) {
            // The minutes are rounded up from the remaining milliseconds: 90,000 ms gives
            // 90000/60000 + 1 = 2 minutes, and exactly 60,000 ms also gives 2.
            val minutes = (locked / 60_000 + 1).toInt()
            Toast.makeText(this, getString(R.string.pin_locked, minutes), Toast.LENGTH_LONG).show()
            return
        }
        val field = pinField(R.string.pin_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_pin)
            .setView(LinearLayout(this).apply {
                setPadding(dp(20), dp(8), dp(20), 0)
                addView(field, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (Prefs.checkPin(this, field.text.toString())) then() else toast(R.string.pin_wrong)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun pinField(hint: Int) = EditText(this).apply {
        setHint(hint)
        // This gives a numeric keypad with masked digits.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    // Refresh now and once more shortly after a state change.
    private fun refreshSoon() {
        refresh()
        // The delayed pass is posted on a view, so it runs on the main thread about 800 ms later.
        status.postDelayed({ refresh() }, 800)
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_LONG).show()

    /**
     * For example, at density 2.0, dp(20) is 40 pixels, with any fraction truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        // This is matched in onActivityResult to pick out the VPN consent result.
        const val REQUEST_VPN = 1
    }
}
