/*
 * Routes alarm broadcasts for a task. The snooze and dismiss actions go to AlarmController. Any
 * other action, including none, is treated as the alarm firing.
 */
package expo.modules.voicetaskalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles fire/snooze/dismiss intents for a task alarm. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a task id is ignored.
        val taskId = intent.getStringExtra("taskId") ?: return
        val title = intent.getStringExtra("title") ?: "Задача"
        when (intent.action) {
            "expo.modules.voicetaskalarm.SNOOZE" -> {
                AlarmController.snooze(context, taskId, title)
                return
            }
            "expo.modules.voicetaskalarm.DISMISS" -> {
                AlarmController.dismiss(context, taskId)
                return
            }
        }
        val at = intent.getLongExtra("at", 0L)
        // A missing time defaults to 0, and a missing kind defaults to "alarm".
        val kind = intent.getStringExtra("kind") ?: "alarm"
        AlarmController.onFire(context, taskId, title, at, kind)
    }
}
