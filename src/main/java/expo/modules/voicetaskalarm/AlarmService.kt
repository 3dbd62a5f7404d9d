/*
 * Foreground service that rings one task's alarm. When started it goes into the foreground with
 * the ringing notification, starts AlarmPlayer and opens AlarmActivity, the same three steps that
 * AlarmController.showAlarm takes itself when the service cannot start. stopRinging stops it.
 */
package expo.modules.voicetaskalarm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

class AlarmService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val taskId = intent?.getStringExtra(AlarmController.EXTRA_TASK_ID) ?: ""
        val title = intent?.getStringExtra(AlarmController.EXTRA_TITLE) ?: ""
        val at = intent?.getLongExtra(AlarmController.EXTRA_AT, 0L) ?: 0L
        startForeground(
            AlarmController.notificationId(taskId, "alarm"),
            AlarmController.buildAlarmNotification(this, taskId, title, at)
        )
        AlarmPlayer.start(this, taskId)
        try {
            startActivity(
                Intent(this, AlarmActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(AlarmController.EXTRA_TASK_ID, taskId)
                    .putExtra(AlarmController.EXTRA_TITLE, title)
                    .putExtra(AlarmController.EXTRA_AT, at)
            )
        } catch (e: Exception) {
            // The notification and sound stay even if the screen did not open.
        }
        return START_NOT_STICKY
    }

    companion object {
        /** Returns false when the service could not be started, so the caller rings directly. */
        fun start(context: Context, taskId: String, title: String, atMillis: Long): Boolean {
            val intent = Intent(context, AlarmService::class.java)
                .putExtra(AlarmController.EXTRA_TASK_ID, taskId)
                .putExtra(AlarmController.EXTRA_TITLE, title)
                .putExtra(AlarmController.EXTRA_AT, atMillis)
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }
}
