/*
 * Keeps one alarm sound and one vibration running for a single task at a time, in shared state on
 * the main looper. start tears down any earlier alarm and saves the alarm-stream volume, raising
 * it if it is low. It then tries each sound Uri in turn until a looping MediaPlayer starts, and
 * beeps with a ToneGenerator if none does. stop releases everything, restores the saved volume
 * when given a Context, and clears currentTaskId.
 */
package expo.modules.voicetaskalarm

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Loops the alarm sound + vibration while a reminder is active.
 *
 * Prefers the bundled res/raw/alarm_tone.
 * Falls back to the system alarm, ringtone and notification sounds,
 * then a synthesized ToneGenerator beep loop.
 */
@SuppressLint("StaticFieldLeak")
object AlarmPlayer {
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    private var savedVolume = -1
    private val handler = Handler(Looper.getMainLooper())

    @Volatile var currentTaskId: String = ""
        private set

    /**
     * The tone fallback counts as playing too. If querying the player throws, only the tone
     * decides the result.
     */
    fun isPlaying(): Boolean =
        try { player?.isPlaying == true || tone != null } catch (e: Exception) { tone != null }

    /** Best available sound Uri: bundled alarm_tone, else the system alarm, ringtone or notification sound. */
    fun soundUri(ctx: Context): Uri? {
        val resId = ctx.resources.getIdentifier("alarm_tone", "raw", ctx.packageName)
        if (resId != 0) return Uri.parse("android.resource://${ctx.packageName}/$resId")
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    fun audioAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    fun start(ctx: Context, taskId: String) {
        // A repeat start for the task already sounding returns here, leaving the player and the
        // saved volume untouched.
        if (isPlaying() && currentTaskId == taskId) return
        // Stopping first restores any volume saved by the previous alarm, so the value saved next
        // is the user's own level.
        stop(ctx)
        currentTaskId = taskId
        raiseAlarmVolume(ctx)

        // The linked set drops duplicates and keeps insertion order. If soundUri already returned
        // the system alarm Uri, that Uri is tried only once.
        val candidates = LinkedHashSet<Uri?>().apply {
            add(soundUri(ctx))
            add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        for (uri in candidates) {
            if (uri != null && startPlayer(ctx, uri)) break
        }
        // The tone loop is used only when every candidate failed or was null.
        if (player == null) startToneFallback()

        startVibration(ctx)
    }

    /**
     * Calling this while idle is harmless, since each step skips on null and the volume restore is
     * skipped when nothing was saved.
     */
    fun stop(ctx: Context?) {
        handler.removeCallbacks(tonePulse)
        try { player?.stop() } catch (e: Exception) {}
        try { player?.release() } catch (e: Exception) {}
        player = null
        try { tone?.release() } catch (e: Exception) {}
        tone = null
        try { vibrator?.cancel() } catch (e: Exception) {}
        vibrator = null
        // With a null Context the stream volume stays raised.
        ctx?.let { restoreAlarmVolume(it) }
        currentTaskId = ""
    }

    private fun startPlayer(ctx: Context, uri: Uri): Boolean {
        var mp: MediaPlayer? = null
        return try {
            mp = MediaPlayer()
            mp.setDataSource(ctx, uri)
            mp.setAudioAttributes(audioAttributes())
            mp.isLooping = true
            mp.setVolume(1f, 1f)
            // prepare runs synchronously. Any failure releases the player and returns false so
            // that start moves on to the next candidate.
            mp.prepare()
            mp.start()
            player = mp
            true
        } catch (e: Exception) { mp?.release(); false }
    }

    /**
     * Plays a 600 ms tone, then reposts itself 800 ms later, giving a 200 ms gap. It repeats until
     * stop removes it from the handler.
     */
    private val tonePulse = object : Runnable {
        override fun run() {
            try { tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600) } catch (e: Exception) {}
            handler.postDelayed(this, 800)
        }
    }

    private fun startToneFallback() {
        try {
            tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            handler.post(tonePulse)
        } catch (e: Exception) { tone = null }
    }

    private fun startVibration(ctx: Context) {
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = ctx.getSystemService(VibratorManager::class.java)
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(
                    VibrationEffect.createWaveform(longArrayOf(0, 900, 300, 900, 300, 1400), 0)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(longArrayOf(0, 900, 300, 900), 0)
            }
        } catch (e: Exception) {}
    }

    /** Ensure the alarm stream is loud enough (≥70% of max), remembering the old level. */
    private fun raiseAlarmVolume(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val cur = am.getStreamVolume(AudioManager.STREAM_ALARM)
            savedVolume = cur
            // Example: with a max of 7, the target is 4 (4.9 truncated). A current level of 2 is
            // raised to 4. With a max of 1, 0.7 truncates to 0 and is lifted to 1.
            val target = (max * 0.7f).toInt().coerceAtLeast(1)
            if (cur < target) am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
        } catch (e: Exception) { savedVolume = -1 }
    }

    private fun restoreAlarmVolume(ctx: Context) {
        // A value of -1 means nothing was saved, either because no alarm raised the volume or
        // because reading it failed.
        if (savedVolume < 0) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
        } catch (e: Exception) {}
        savedVolume = -1
    }
}
