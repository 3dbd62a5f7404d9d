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
        val taskId = intent.getStringExtra(AlarmController.EXTRA_TASK_ID) ?: return
        val title = intent.getStringExtra(AlarmController.EXTRA_TITLE) ?: "Задача"
        when (intent.action) {
            AlarmController.ACTION_SNOOZE -> {
                AlarmController.snooze(context, taskId, title)
                return
            }
            AlarmController.ACTION_DISMISS -> {
                AlarmController.dismiss(context, taskId)
                return
            }
        }
        val at = intent.getLongExtra(AlarmController.EXTRA_AT, 0L)
        // A missing time defaults to 0, and a missing kind defaults to "alarm".
        val kind = intent.getStringExtra(AlarmController.EXTRA_KIND) ?: "alarm"
        AlarmController.onFire(context, taskId, title, at, kind)
    }
}
