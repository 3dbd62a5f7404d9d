/*
 * Shows the alarm screen for one task over the lock screen and keeps the alarm sound going. Each
 * new intent rebinds the task id, title and time and rechecks AlarmPlayer. Dismiss and snooze pass
 * the task to AlarmController and then close the screen.
 */
package expo.modules.voicetaskalarm

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-alarm screen, shown over the lock screen.
 * Two buttons: dismiss and snooze.
 */
class AlarmActivity : Activity() {

    private var taskId: String = ""
    private var title: String = "Задача"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window flags are set before the layout is inflated, so the first frame already wakes
        // the screen above the keyguard.
        turnScreenOn()
        setContentView(R.layout.activity_alarm)

        // Close this screen when the alarm for this task is stopped.
        AlarmUi.onStop = { id ->
            if (id == taskId) finish()
        }

        bind(intent)
        findViewById<Button>(R.id.alarmDismiss).setOnClickListener { onDismiss() }
        findViewById<Button>(R.id.alarmSnooze).setOnClickListener { onSnooze() }

        // This runs after bind so that AlarmPlayer.start gets the task id just read from the
        // intent.
        ensureSound()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent keeps later getIntent calls in step with the task now shown.
        setIntent(intent)
        bind(intent)
        ensureSound()
    }

    override fun onDestroy() {
        if (AlarmUi.onStop != null) AlarmUi.onStop = null
        super.onDestroy()
    }

    private fun bind(i: Intent?) {
        taskId = i?.getStringExtra(AlarmController.EXTRA_TASK_ID) ?: ""
        title = i?.getStringExtra(AlarmController.EXTRA_TITLE)?.takeIf { it.isNotEmpty() } ?: "Задача"
        val at = i?.getLongExtra(AlarmController.EXTRA_AT, 0L) ?: 0L
        findViewById<TextView>(R.id.alarmTitle).text = title
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // A missing or zero "at" extra leaves the time blank. Otherwise the epoch milliseconds are
        // shown as local hours and minutes.
        findViewById<TextView>(R.id.alarmTime).text = if (at > 0) fmt.format(Date(at)) else ""
    }

    /** Ensure the alarm tone keeps ringing while this screen is on top. */
    private fun ensureSound() {
        // This checks only whether anything is sounding, not for which task. An intent for another
        // task therefore keeps the current sound.
        if (!AlarmPlayer.isPlaying()) AlarmPlayer.start(this, taskId)
    }

    private fun turnScreenOn() {
        // On 8.1 and later the activity methods are used as well. The window flags below are added
        // on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    private fun onDismiss() {
        AlarmController.dismiss(this, taskId)
        finish()
    }

    private fun onSnooze() {
        AlarmController.snooze(this, taskId, title)
        finish()
    }
}
