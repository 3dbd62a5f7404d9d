/*
 * Schedules, fires, snoozes and cancels per-task alarms through AlarmManager and the notification
 * system, and reports or opens the settings they depend on. schedule builds a broadcast
 * PendingIntent for AlarmReceiver keyed by taskId and kind, hands it to AlarmManager, then records
 * the same parameters as JSON in a private SharedPreferences file. cancel, onFire and
 * rescheduleStored read or remove those records. When the broadcast arrives, onFire drops its
 * record, takes a short wake lock, then either posts an early notice or starts the ringing path
 * through AlarmService, falling back to a direct notification, sound and activity. Every
 * PendingIntent request code and notification id comes from code, so a given taskId and kind
 * always map to the same slot.
 */
package expo.modules.voicetaskalarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONObject

/**
 * Единый вход в логику будильника. Запланированное (taskId -> at) храним сами в SharedPreferences,
 * чтобы можно было переставить будильники заново.
 */
object AlarmController {

    // Android >= 8 кеширует параметры канала. Поэтому канал с новым звуком
    // объявляем с новым id, а старый удаляем.
    const val CHANNEL_ALARM = "voicetask_alarm_v2"
    /**
     * Never created here; ensureChannels only deletes it.
     */
    const val CHANNEL_ALARM_LEGACY = "voicetask_alarm"

    const val CHANNEL_PRE = "voicetask_pre"
    // Отдельный канал для "ты проспал".
    const val CHANNEL_MISSED = "voicetask_missed"

    /**
     * Actions for AlarmReceiver broadcasts: FIRE is set on the scheduled alarm in fireIntent, and
     * SNOOZE and DISMISS are set on the notification buttons in buildAlarmNotification.
     */
    const val ACTION_FIRE = "expo.modules.voicetaskalarm.FIRE"
    const val ACTION_SNOOZE = "expo.modules.voicetaskalarm.SNOOZE"
    const val ACTION_DISMISS = "expo.modules.voicetaskalarm.DISMISS"

    /**
     * Extra keys shared by fireIntent, uiIntent, actionIntent and the direct AlarmActivity start;
     * only fireIntent puts EXTRA_KIND.
     */
    const val EXTRA_TASK_ID = "taskId"
    const val EXTRA_TITLE = "title"
    const val EXTRA_AT = "at"
    const val EXTRA_KIND = "kind"

    /**
     * Ten minutes: 10 × 60 × 1000 = 600 000 ms, added to the current time by snooze.
     */
    const val SNOOZE_MS = 10 * 60 * 1000L
    /**
     * SharedPreferences file holding one JSON record per "taskId:kind" key, written by remember
     * and read by rescheduleStored and storedTaskIds.
     */
    private const val PREFS = "voicetask_alarms"

    /** Поставить/переставить будильник на момент millis. */
    fun schedule(context: Context, taskId: String, title: String, atMillis: Long, kind: String) {
        // Nothing is stored for rejected calls, since remember runs last. Example for the time
        // check below: with now = 100 000 ms, at = 101 000 is dropped and at = 101 001 is
        // scheduled.
        if (taskId.isEmpty()) return
        // Прошедшее время игнорируем. Допускаем запас в 1 секунду на само время постановки.
        if (atMillis <= System.currentTimeMillis() + 1000L) return
        // Any kind other than "pre", including an empty or unknown one, becomes the main alarm, so
        // only these two kinds reach AlarmManager and storage.
        val k = if (kind == "pre") "pre" else "alarm"
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A call for the same taskId and kind yields the same request code, action and component,
        // so FLAG_UPDATE_CURRENT refreshes the extras and AlarmManager replaces the earlier alarm
        // instead of adding a second one.
        val pi = fireIntent(context, taskId, title, atMillis, k)
        // Opened when the user taps the system alarm-clock info; only the "alarm" kind uses it.
        val showIntent = uiIntent(context, taskId, title, atMillis)
        try {
            if (k == "alarm") {
                // setAlarmClock: Android показывает значок будильника и открывает showIntent по нажатию.
                mgr.setAlarmClock(AlarmManager.AlarmClockInfo(atMillis, showIntent), pi)
            } else {
                // Предупреждение ставим точным будильником без значка в строке состояния.
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
            }
        } catch (se: SecurityException) {
            // Точный будильник запрещён — ставим неточный.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        }
        // Recorded only after the alarm is handed to AlarmManager, exact or, after a
        // SecurityException, inexact. A rescheduled or snoozed task overwrites its previous record
        // under the same key.
        remember(context, taskId, title, atMillis, k)
    }

    /**
     * Tears down both kinds for the task: the pending broadcasts, their stored records, all three
     * notifications and any ringing in progress.
     */
    fun cancel(context: Context, taskId: String) {
        if (taskId.isEmpty()) return
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (kind in listOf("alarm", "pre")) {
            // Title and time don't matter here, because PendingIntent matching ignores extras. The
            // request code and the FIRE action alone find the intent created by schedule.
            val pi = fireIntent(context, taskId, "", 0L, kind)
            mgr.cancel(pi)
            // Cancelling the PendingIntent itself, not only the alarm, means a later getBroadcast
            // with this code creates a fresh one.
            pi.cancel()
            forget(context, taskId, kind)
        }
        nm.cancel(notificationId(taskId, "alarm"))
        nm.cancel(notificationId(taskId, "pre"))
        nm.cancel(notificationId(taskId, "missed"))
        stopRinging(context, taskId)
    }

    /** Снять все будильники. */
    fun cancelAll(context: Context) {
        // The id list is read before the clear below. Records whose taskId is empty or unreadable
        // get no per-task cancel, but the clear still wipes them.
        for (taskId in storedTaskIds(context)) cancel(context, taskId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Stops the current ringing and re-arms the same task as a main alarm ten minutes from now;
     * any "pre" record for the task is left as is.
     */
    fun snooze(context: Context, taskId: String, title: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(notificationId(taskId, "alarm"))
        stopRinging(context, taskId)
        // Example: pressed at 08:00:00, the alarm fires again at 08:10:00, and the new record
        // replaces the "taskId:alarm" entry.
        schedule(context, taskId, title, System.currentTimeMillis() + SNOOZE_MS, "alarm")
    }

    /**
     * Dismissing is a full cancel, so a pending "pre" reminder for the same task is cancelled too.
     */
    fun dismiss(context: Context, taskId: String) {
        cancel(context, taskId)
    }

    /** Будильник зазвонил: поднять звук и уведомление. */
    fun onFire(context: Context, taskId: String, title: String, atMillis: Long, kind: String) {
        // Сработавшую запись чистим сразу, ещё до показа.
        forget(context, taskId, kind)
        // A 20-second partial wake lock keeps the CPU running while the notification, sound or
        // service starts.
        wake(context)

        // Matches schedule's normalisation: anything but "pre" takes the ringing path.
        when (kind) {
            "pre" -> showPre(context, taskId, title, atMillis)
            else -> showAlarm(context, taskId, title, atMillis)
        }
    }

    /** Показать "ты проспал" вместо основного уведомления будильника. */
    fun showMissed(context: Context, taskId: String, title: String) {
        // Channels are created first so that CHANNEL_MISSED exists on Android 8+ before anything
        // is posted to it.
        ensureChannels(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Убираем активное уведомление будильника.
        nm.cancel(notificationId(taskId, "alarm"))
        // Posted under the task's "missed" id, which cancel also clears; it removes itself when
        // tapped.
        val n = NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Пропущено")
            .setContentText(title.ifEmpty { "Задача" })
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
        nm.notify(notificationId(taskId, "missed"), n)
        // Ringing is stopped only after the missed notice is posted.
        stopRinging(context, taskId)
    }

    /** Переставить всё, что было запланировано. */
    fun rescheduleStored(context: Context) {
        // Re-arms every stored record. Expired or unparseable records are removed in one batch.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // One editor collects the removals and is applied once at the end; kept records are
        // rewritten by schedule through its own edits.
        val editor = prefs.edit()
        for ((key, value) in prefs.all) {
            // Values that are not strings are skipped and left in place.
            val json = value as? String ?: continue
            try {
                val o = JSONObject(json)
                // A record without "at" reads as 0 and is removed as expired; the check uses the
                // same one-second margin as schedule.
                val at = o.optLong("at")
                // Просроченное больше не ставим, а выбрасываем.
                if (at <= now + 1000L) {
                    editor.remove(key)
                    continue
                }
                val taskId = o.optString("taskId")
                val title = o.optString("title")
                // Records without "kind" are treated as main alarms.
                val kind = o.optString("kind", "alarm")
                // schedule re-checks the id and time; a record with an empty taskId is neither
                // re-armed nor removed here.
                schedule(context, taskId, title, at, kind)
            } catch (e: Exception) {
                // Records that fail to parse as JSON are deleted.
                editor.remove(key)
            }
        }
        editor.apply()
    }

    /**
     * Returns each task id that has at least one stored record, once per id even when both "alarm"
     * and "pre" exist, in the order prefs.all yields them.
     */
    fun storedTaskIds(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ids = LinkedHashSet<String>()
        for ((_, value) in prefs.all) {
            val json = value as? String ?: continue
            try {
                val id = JSONObject(json).optString("taskId")
                if (id.isNotEmpty()) ids.add(id)
            } catch (e: Exception) {
            }
        }
        return ids.toList()
    }

    /** Состояние разрешений и настроек, от которых зависит срабатывание будильника. */
    fun status(context: Context): Map<String, Any> {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The exact-alarm permission can only be checked from API 31; earlier versions report
        // true.
        val alarmOk = if (Build.VERSION.SDK_INT >= 31) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.canScheduleExactAlarms()
        } else true
        // The full-screen intent permission is checked from API 34; earlier versions report true.
        val fullscreenOk = if (Build.VERSION.SDK_INT >= 34) nm.canUseFullScreenIntent() else true
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the app is exempt from battery optimisation.
        val batteryOk = pm.isIgnoringBatteryOptimizations(context.packageName)
        // All values are Booleans except sdk, an Int, and manufacturer, a String.
        return mapOf(
            "notifications" to nm.areNotificationsEnabled(),
            "exactAlarm" to alarmOk,
            "fullScreenIntent" to fullscreenOk,
            "batteryUnrestricted" to batteryOk,
            "sdk" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER
        )
    }

    // Открыть вендорный экран автозапуска; если ни один не открылся — настройки приложения.
    fun openAutostart(context: Context): Boolean {
        // Tries each candidate component for this manufacturer in order; the first startActivity
        // that does not throw ends the search and returns true.
        val maker = Build.MANUFACTURER
        for ((pkg, cls) in autostartTargets(maker)) {
            try {
                val i = Intent().setComponent(ComponentName(pkg, cls))
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
                return true
            } catch (e: Exception) {
                // Пробуем следующий вариант.
            }
        }
        // Reached when there is no candidate, or every candidate threw. Opens the app details
        // screen through openSettings' default branch and returns false.
        openSettings(context, "app")
        return false
    }

    /**
     * Matches the manufacturer name by case-insensitive substring; the first matching branch wins,
     * and an unknown maker gives an empty list.
     */
    private fun autostartTargets(manufacturer: String): List<Pair<String, String>> {
        val m = manufacturer.lowercase()
        val list = ArrayList<Pair<String, String>>()
        when {
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> {
                list += "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity"
            }
            m.contains("huawei") || m.contains("honor") -> {
                list += "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                list += "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity"
                list += "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            }
            m.contains("oppo") || m.contains("realme") -> {
                list += "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                list += "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity"
                list += "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity"
            }
            m.contains("oneplus") -> {
                list += "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
                list += "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            }
            m.contains("vivo") || m.contains("iqoo") -> {
                list += "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                list += "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                list += "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
            }
            m.contains("samsung") -> {
                list += "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity"
                list += "com.samsung.android.sm" to "com.samsung.android.sm.battery.ui.BatteryActivity"
            }
        }
        return list
    }

    /**
     * which picks the screen: "exact", "fullscreen", "battery" and "notifications" each have their
     * own action, and any other value opens the app details.
     */
    fun openSettings(context: Context, which: String) {
        val pkg = context.packageName
        val intent = when (which) {
            "exact" -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:$pkg"))
            "fullscreen" -> Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).setData(Uri.parse("package:$pkg"))
            // Системный диалог в одно касание; если его нет, сработает fallback ниже.
            "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:$pkg"))
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$pkg"))
        }
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // If the requested screen cannot be started, for example because the system lacks that
            // action, the app details screen opens instead.
            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$pkg"))
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(fallback)
        }
    }

    /** Собрать оповещение основного будильника. */
    fun buildAlarmNotification(context: Context, taskId: String, title: String, atMillis: Long): Notification {
        // Builds the ringing notification without posting it; showAlarm posts it when AlarmService
        // does not start.
        ensureChannels(context)
        val fullScreen = uiIntent(context, taskId, title, atMillis)
        // Each button gets its own request code derived from the task, so the buttons of different
        // tasks stay separate.
        val dismiss = actionIntent(context, ACTION_DISMISS, taskId, title, code(taskId, "dismiss"))
        val snooze = actionIntent(context, ACTION_SNOOZE, taskId, title, code(taskId, "snooze"))
        // Ongoing and not auto-cancelled, so it stays until cancel, snooze or showMissed removes
        // the "alarm" id. The builder's sound applies below Android 8; on newer versions the
        // channel's sound is used.
        val notification = NotificationCompat.Builder(context, CHANNEL_ALARM)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title.ifEmpty { "Задача" })
            .setContentText(if (atMillis > 0) formatTime(atMillis) else "Будильник")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSound(AlarmPlayer.soundUri(context), android.media.AudioManager.STREAM_ALARM)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .addAction(0, "Выключить", dismiss)
            .addAction(0, "Отложить на 10 мин", snooze)
            .build()
        // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        return notification
    }

    /** Id уведомления для пары taskId+kind. */
    fun notificationId(taskId: String, kind: String) = code(taskId, kind)

    /** Закрыть экран будильника, остановить звук и сервис. */
    fun stopRinging(context: Context, taskId: String) {
        // UI, then sound, then service; all three are called even when nothing is ringing.
        AlarmUi.requestStop(taskId)
        AlarmPlayer.stop(context)
        AlarmService.stop(context)
    }

    /**
     * Prefers AlarmService. Only when start returns false does this method post the notification,
     * start the sound and open AlarmActivity itself.
     */
    private fun showAlarm(context: Context, taskId: String, title: String, atMillis: Long) {
        ensureChannels(context)
        if (!AlarmService.start(context, taskId, title, atMillis)) {
            // Сервис не поднялся: показываем уведомление, включаем звук и открываем окно напрямую.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notificationId(taskId, "alarm"), buildAlarmNotification(context, taskId, title, atMillis))
            AlarmPlayer.start(context, taskId)
            try {
                val activity = Intent(context, AlarmActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(EXTRA_TASK_ID, taskId)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_AT, atMillis)
                context.startActivity(activity)
            } catch (e: Exception) {
                // Звук уже играет, даже если окно не открылось.
            }
        }
    }

    /**
     * Early notice: one dismissible notification under the "pre" id, with no AlarmPlayer, service
     * or activity.
     */
    private fun showPre(context: Context, taskId: String, title: String, atMillis: Long) {
        ensureChannels(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = NotificationCompat.Builder(context, CHANNEL_PRE)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Скоро: ${title.ifEmpty { "Задача" }}")
            .setContentText("В ${formatTime(atMillis)}")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        nm.notify(notificationId(taskId, "pre"), n)
    }

    /**
     * Каналы нельзя пересоздать с другим звуком, если они уже существуют. Удаляем прежний
     * канал и создаём актуальные.
     */
    fun ensureChannels(context: Context) {
        // Notification channels exist from Android 8 (API 26); below that, sound and priority come
        // from the notification builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Failures are ignored so that channel setup continues.
        try { nm.deleteNotificationChannel(CHANNEL_ALARM_LEGACY) } catch (e: Exception) {}

        val attrs = AlarmPlayer.audioAttributes()
        val soundUri = AlarmPlayer.soundUri(context)

        val alarm = NotificationChannel(
            CHANNEL_ALARM,
            "Будильник задач",
            NotificationManager.IMPORTANCE_MAX
        ).apply {
            description = "Громкий сигнал в точное время заметки"
            enableVibration(true)
            // Values in ms alternate wait and vibrate: start at once, buzz 900, pause 300, buzz
            // 900, pause 300, buzz 1400.
            vibrationPattern = longArrayOf(0, 900, 300, 900, 300, 1400)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setBypassDnd(true)
            setSound(soundUri, attrs)
        }
        val pre = NotificationChannel(
            CHANNEL_PRE,
            "Напоминание заранее",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Громкое уведомление до начала дела"
            enableVibration(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setBypassDnd(true)
            setSound(soundUri, attrs)
        }
        val missed = NotificationChannel(
            CHANNEL_MISSED,
            "Пропущенные будильники",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Если будильник не выключили"
        }
        // Creating a channel that already exists keeps its sound and other user-facing settings;
        // only name and description update, so a new sound needs a new id.
        nm.createNotificationChannel(alarm)
        nm.createNotificationChannel(pre)
        nm.createNotificationChannel(missed)
    }

    // --- intents & storage ---

    private fun fireIntent(context: Context, taskId: String, title: String, atMillis: Long, kind: String): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_AT, atMillis)
            putExtra(EXTRA_KIND, kind)
        }
        // The request code from taskId and kind keeps one task's "alarm" and "pre" broadcasts
        // distinct. FLAG_IMMUTABLE states mutability, which Android requires when targeting API
        // 31+.
        return PendingIntent.getBroadcast(
            context,
            code(taskId, kind),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Activity PendingIntent used as the alarm-clock info, the full-screen intent and the content
     * intent. The "ui" code gives one per task.
     */
    private fun uiIntent(context: Context, taskId: String, title: String, atMillis: Long): PendingIntent {
        val intent = Intent(context, AlarmActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_AT, atMillis)
        }
        return PendingIntent.getActivity(
            context,
            code(taskId, "ui"),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Button broadcast without time or kind; the caller supplies the request code.
     */
    private fun actionIntent(context: Context, action: String, taskId: String, title: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra(EXTRA_TITLE, title)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Keyed "taskId:kind", so each task keeps at most one record per kind; for example "42:pre"
     * holds taskId "42", title, at and kind "pre".
     */
    private fun remember(context: Context, taskId: String, title: String, atMillis: Long, kind: String) {
        val o = JSONObject().apply {
            put("taskId", taskId)
            put("title", title)
            put("at", atMillis)
            put("kind", kind)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("$taskId:$kind", o.toString()).apply()
    }

    /**
     * Removes only the record for the given kind.
     */
    private fun forget(context: Context, taskId: String, kind: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("$taskId:$kind").apply()
    }

    private fun wake(context: Context) {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "voicetask:alarm"
            )
            // The timed acquire releases itself after 20 s; nothing here releases it explicitly.
            wl.acquire(20_000L)
        } catch (e: Exception) {
            // Without a wake lock the notification is still shown.
        }
    }

    /**
     * Hours and minutes in the device's default time zone, e.g. "07:05".
     */
    private fun formatTime(atMillis: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(atMillis))

    // Стабильный id на taskId+kind, в пределах положительного Int.
    private fun code(taskId: String, kind: String): Int {
        // String.hashCode depends only on the characters, so the same pair gives the same id
        // across process restarts.
        val h = (taskId + ":" + kind).hashCode()
        // Clearing the sign bit keeps the result non-negative: a hash of -1 (0xFFFFFFFF) becomes
        // 2147483647.
        return h and 0x7fffffff
    }
}
