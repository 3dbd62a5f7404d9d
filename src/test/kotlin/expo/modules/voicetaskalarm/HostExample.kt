/*
 * The start: plays the Expo host's part under Robolectric. It gives VoiceTaskAlarmModule the app
 * context, calls its functions by name as JavaScript would, and prints what comes back.
 * Run with `mvn -q test -Dtest=HostExample`; the default test run skips it.
 */
package expo.modules.voicetaskalarm

import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val module = VoiceTaskAlarmModule()
        module.appContext = AppContext(RuntimeEnvironment.getApplication())
        val js = module.definition()
        val inFiveMinutes = (System.currentTimeMillis() + 5 * 60_000L).toDouble()
        js.call("schedule", listOf("task-1", "Позвонить маме", inFiveMinutes, "alarm"))
        js.call("schedule", listOf("task-2", "Купить хлеб", inFiveMinutes - 60_000.0, "pre"))
        println("storedTaskIds after schedule: " + js.call("storedTaskIds"))
        println("status: " + js.call("status"))
        js.call("cancel", listOf("task-1"))
        js.call("cancel", listOf("task-2"))
        println("storedTaskIds after cancel: " + js.call("storedTaskIds"))
    }
}
