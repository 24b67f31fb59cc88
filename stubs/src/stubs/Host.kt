// Stand-in for the TV's activity manager, for the app in Robolectric (its host here): Robolectric
// only records the activities that the app starts; this starts each one as the device would, and
// lets the main looper run while the app's calls to the portal come back.
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    /** Runs the main looper until the condition holds; false when it still fails after the timeout. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on, running what falls due (the app's timers). */
    fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the next activity that the app asked for, or returns null when it asked for none. */
    fun next(): Activity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return launch(type, intent)
    }

    /** Waits for the app to ask for an activity, and starts it. */
    fun awaitNext(timeoutMs: Long = 10_000): Activity? {
        var started: Activity? = null
        waitUntil(timeoutMs) { next()?.also { started = it } != null }
        return started
    }
}
