/*
 * Builds each screen through Robolectric's setup from the intent its predecessor started, then
 * walks the final screen's view tree depth first.
 */
package com.privalio.slawidget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privalio.slawidget.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its launcher does, in Robolectric against the stand-in server, follows the screens it
 * opens and prints the one it reaches with its texts. Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Reading Stub.server first starts the server and sets the app's base URL before
        // MainActivity is built.
        println("Stand-in server: ${Stub.server.baseUrl()}")
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            // Only activities started while setup ran are followed; nextStartedActivity consumes
            // each intent.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        fun print(v: View) {
            // Prints the hint in place of empty text and skips views that are not shown.
            if (v is TextView && v.isShown) println("  ${v.text.ifEmpty { v.hint ?: "" }}")
            if (v is ViewGroup) (0 until v.childCount).forEach { print(v.getChildAt(it)) }
        }
        print(activity.window.decorView)
    }
}
