/*
 * The Expo module through which the app's JavaScript reaches AlarmController. Each function hands
 * its arguments on with the Context that Expo gives the module; times arrive from JavaScript as
 * numbers (Double) and are passed on as epoch milliseconds.
 */
package expo.modules.voicetaskalarm

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VoiceTaskAlarmModule : Module() {

    private val context: Context
        get() = requireNotNull(appContext.reactContext) { "React context is not available" }

    override fun definition() = ModuleDefinition {
        Name("VoiceTaskAlarm")

        Function("schedule") { taskId: String, title: String, at: Double, kind: String ->
            AlarmController.schedule(context, taskId, title, at.toLong(), kind)
        }
        Function("cancel") { taskId: String -> AlarmController.cancel(context, taskId) }
        Function("cancelAll") { AlarmController.cancelAll(context) }
        Function("showMissed") { taskId: String, title: String ->
            AlarmController.showMissed(context, taskId, title)
        }
        Function("rescheduleStored") { AlarmController.rescheduleStored(context) }
        Function("storedTaskIds") { AlarmController.storedTaskIds(context) }
        Function("status") { AlarmController.status(context) }
        Function("openSettings") { which: String -> AlarmController.openSettings(context, which) }
        Function("openAutostart") { AlarmController.openAutostart(context) }
    }
}
