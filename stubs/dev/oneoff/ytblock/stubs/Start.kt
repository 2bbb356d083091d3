/*
 * The start, under Robolectric (the host here): it plays the phone's part and no more. It opens
 * the app through the manifest's launcher entry, as a home screen does, and prints what the screen
 * shows: the title, then each visible text, buttons in brackets.
 */
package dev.oneoff.ytblock.stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        println(screen(launch()).joinToString("\n"))
    }

    companion object {
        /** Opens the activity that the launcher entry names, resumed. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val entry = app.packageManager.queryIntentActivities(home, 0).single().activityInfo
            val target = Class.forName(entry.targetActivity ?: entry.name).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(target, home.setClassName(app, entry.name)).setup().get()
        }

        fun screen(activity: Activity): List<String> {
            val lines = mutableListOf(activity.title.toString())
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is Button) lines += "[${v.text}]" else if (v is TextView) lines += v.text.toString()
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(activity.findViewById(android.R.id.content))
            return lines
        }
    }
}
