package dev.oneoff.ytblock

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import dev.oneoff.ytblock.stubs.Start
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** The user's and the system's part in tests: taps, dialogs and service start intents. */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var screen: Activity
    var service: ServiceController<BlockVpnService>? = null
    private var startId = 0

    fun open(): List<String> {
        screen = Start.launch()
        return Start.screen(screen)
    }

    fun lines() = Start.screen(screen)

    /** Sets PIN 1234 and turns blocking on, VPN consent already given. */
    fun turnOn() {
        Prefs.setPin(app, "1234")
        ShadowVpnService.setPrepareResult(null)
        open()
        tap(app.getString(R.string.turn_on))
    }

    fun tap(label: String) {
        val found = ArrayList<View>()
        screen.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.single { it.isShown }.performClick()
        settle()
    }

    /** Types [pins] into the open dialog's fields and presses its positive button. */
    fun answer(vararg pins: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = shadowOf(dialog).view as LinearLayout?
        pins.forEachIndexed { i, pin -> (fields!!.getChildAt(i) as EditText).setText(pin) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Runs every service start that the app asked for, then lets the screen refresh. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(BlockVpnService::class.java, intent).create().also { service = it }
            s.get().onStartCommand(intent, 0, ++startId)
        }
        looper.idleFor(Duration.ofSeconds(1))
    }
}
