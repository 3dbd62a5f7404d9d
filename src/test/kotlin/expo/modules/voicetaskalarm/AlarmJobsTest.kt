/*
 * One test per job, each entered where the program enters it: the Expo module's functions called
 * by name as JavaScript calls them, the broadcasts AlarmManager and the notification buttons send
 * to AlarmReceiver, AlarmService and the alarm screen.
 */
package expo.modules.voicetaskalarm

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.os.VibratorManager
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/**
 * AlarmPlayer is used through its type, not an instance, so its ringing state outlives a test;
 * AlarmTestBase stops it after each test, and each test gets a new module from setUp.
 */
class AlarmJobsTest : AlarmTestBase() {
    @Test
    fun scheduleSetsAnAlarmClockAndAnExactPreNoticeAndStoresBoth() {
        schedule("t1", inOneHour)
        schedule("t2", inOneHour - 60_000L, "pre")
        // Sorting by trigger time and reversing puts the later one first: the alarm at inOneHour,
        // then the pre-notice at inOneHour minus 60,000 ms. Only the first two entries are taken
        // apart.
        val (alarm, pre) = alarms().sortedBy { it.triggerAtMs }.reversed()
        assertEquals(inOneHour, alarm.alarmClockInfo!!.triggerTime)
        assertNull(pre.alarmClockInfo)
        assertTrue(pre.isAllowWhileIdle)
        assertEquals(inOneHour - 60_000L, pre.triggerAtMs)
        // The ids are compared as a set, so the order in which storedTaskIds lists them does not
        // matter here.
        assertEquals(setOf("t1", "t2"), (js.call("storedTaskIds") as List<*>).toSet())
    }

    @Test
    fun cancelRemovesAlarmsRecordsNotificationsAndRinging() {
        schedule("t1", inOneHour)
        schedule("t1", inOneHour - 60_000L, "pre")
        schedule("t2", inOneHour)
        // Firing t1's pre-notice posts a notification, and opening the screen starts the ringing,
        // so cancel has a notification, a sound and a screen to clear.
        fire("t1", "pre")
        val screen = openScreen("t1")
        js.call("cancel", listOf("t1"))
        assertEquals(listOf("t2"), js.call("storedTaskIds"))
        // The one alarm left is t2's.
        assertEquals(1, alarms().size)
        assertEquals(0, shadowOf(nm).size())
        assertFalse(AlarmPlayer.isPlaying())
        assertTrue(screen.isFinishing)
        // cancelAll must also clear t2, which cancel left alone.
        js.call("cancelAll")
        assertEquals(emptyList<String>(), js.call("storedTaskIds"))
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun alarmFiringRingsThroughTheService() {
        schedule("t1", inOneHour)
        fire("t1", "alarm")
        // The record of an alarm that has fired is expected to be gone.
        assertEquals(emptyList<String>(), js.call("storedTaskIds"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Robolectric only records a started service and does not run it. The test builds
        // AlarmService from the recorded intent and calls onStartCommand itself, with flags 0 and
        // startId 1.
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1).get()
        // The foreground notification must use the id that notificationId gives for the task with
        // kind "alarm".
        assertEquals(AlarmController.notificationId("t1", "alarm"), shadowOf(service).lastForegroundNotificationId)
        assertRings("t1", shadowOf(service).lastForegroundNotification, shadowOf(service).nextStartedActivity)
    }

    @Test
    fun preNoticeFiringPostsOneNoticeAndRingsNothing() {
        val at = inOneHour - 60_000L
        schedule("t1", at, "pre")
        fire("t1", "pre")
        // The pre-notice is looked up by its own id, made from the task id and kind "pre", so it
        // does not collide with the task's alarm notification.
        val n = shadowOf(nm).getNotification(AlarmController.notificationId("t1", "pre"))
        assertEquals("Скоро: Title t1", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("В ${hhmm(at)}", n.extras.getString(Notification.EXTRA_TEXT))
        // Exactly one notification, no service and no sound: a pre-notice only informs and never
        // rings.
        assertEquals(1, shadowOf(nm).size())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(AlarmPlayer.isPlaying())
    }

    @Test
    fun alarmScreenShowsTheTaskAndDismissStopsIt() {
        schedule("t1", inOneHour)
        val screen = openScreen("t1")
        assertEquals("Title t1", screen.findViewById<TextView>(R.id.alarmTitle).text.toString())
        assertEquals(hhmm(inOneHour), screen.findViewById<TextView>(R.id.alarmTime).text.toString())
        assertTrue(AlarmPlayer.isPlaying())
        screen.findViewById<TextView>(R.id.alarmDismiss).performClick()
        assertTrue(screen.isFinishing)
        assertFalse(AlarmPlayer.isPlaying())
        assertTrue(alarms().isEmpty())
        // A stopped-service record shows that dismissing also calls stopService on AlarmService.
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun alarmScreenSnoozeRingsAgainTenMinutesLater() {
        val screen = openScreen("t1")
        // The time is read before the click, so the new trigger time is at least SNOOZE_MS after
        // it. The 5,000 ms of slack covers the time the click takes to run.
        val before = System.currentTimeMillis()
        screen.findViewById<TextView>(R.id.alarmSnooze).performClick()
        assertTrue(screen.isFinishing)
        assertFalse(AlarmPlayer.isPlaying())
        val again = alarms().single().alarmClockInfo!!.triggerTime
        assertTrue(again - before in AlarmController.SNOOZE_MS..AlarmController.SNOOZE_MS + 5_000L)
    }

    @Test
    fun notificationButtonsSnoozeAndDismissThroughTheReceiver() {
        schedule("t1", inOneHour)
        val n = AlarmController.buildAlarmNotification(app, "t1", "Title t1", inOneHour)
        AlarmPlayer.start(app, "t1")
        // The second action is the snooze button. The single alarm left is earlier than inOneHour,
        // so the snooze replaced the one-hour alarm and did not add a second one.
        deliver(n.actions[1].actionIntent)
        assertFalse(AlarmPlayer.isPlaying())
        assertTrue(alarms().single().alarmClockInfo!!.triggerTime < inOneHour)
        // The first action is the dismiss button. It is expected to remove both the alarm and the
        // stored record.
        deliver(n.actions[0].actionIntent)
        assertTrue(alarms().isEmpty())
        assertEquals(emptyList<String>(), js.call("storedTaskIds"))
    }

    @Test
    fun showMissedReplacesTheAlarmNotificationAndStopsRinging() {
        // Posting the alarm notification under its own id first lets single() below prove that the
        // missed notice took its place and was not added beside it.
        nm.notify(AlarmController.notificationId("t1", "alarm"),
            AlarmController.buildAlarmNotification(app, "t1", "Title t1", inOneHour))
        val screen = openScreen("t1")
        js.call("showMissed", listOf("t1", "Title t1"))
        val missed = shadowOf(nm).allNotifications.single()
        assertEquals("Пропущено", missed.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Title t1", missed.extras.getString(Notification.EXTRA_TEXT))
        assertFalse(AlarmPlayer.isPlaying())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rescheduleStoredReArmsRecordsAndDropsExpiredAndUnreadableOnes() {
        // The records are written straight into the store, one per key made of task id and kind,
        // with JSON values. commit() writes them at once, so rescheduleStored sees all three.
        app.getSharedPreferences("voicetask_alarms", Context.MODE_PRIVATE).edit()
            .putString("t1:alarm", """{"taskId":"t1","title":"A","at":$inOneHour,"kind":"alarm"}""")
            .putString("t2:pre", """{"taskId":"t2","title":"B","at":1000,"kind":"pre"}""")
            .putString("t3:alarm", "not json")
            .commit()
        // t2's time is 1,000 ms after the epoch, long past, and t3 is not JSON. Only t1 is
        // expected to be re-armed, and only its key is expected to remain.
        js.call("rescheduleStored")
        assertEquals(inOneHour, alarms().single().alarmClockInfo!!.triggerTime)
        val keys = app.getSharedPreferences("voicetask_alarms", Context.MODE_PRIVATE).all.keys
        assertEquals(setOf("t1:alarm"), keys)
    }

    @Test
    fun storedTaskIdsListsEachTaskOnce() {
        schedule("t1", inOneHour)
        schedule("t1", inOneHour - 60_000L, "pre")
        // Two records for t1, one per kind, still give a single id.
        assertEquals(listOf("t1"), js.call("storedTaskIds"))
    }

    @Test
    fun statusReportsPermissionsAndDevice() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val status = js.call("status") as Map<*, *>
        assertEquals(true, status["notifications"])
        assertEquals(true, status["batteryUnrestricted"])
        assertEquals(true, status["exactAlarm"])
        // This is compared with NotificationManager's own answer, not a fixed value, because it
        // depends on the Robolectric device.
        assertEquals(nm.canUseFullScreenIntent(), status["fullScreenIntent"])
        // This assumes that Robolectric runs these tests at API level 35.
        assertEquals(35, status["sdk"])
        assertEquals(android.os.Build.MANUFACTURER, status["manufacturer"])
    }

    @Test
    fun openSettingsOpensTheExactAlarmScreenForThisApp() {
        js.call("openSettings", listOf("exact"))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.action)
        assertEquals("package:${app.packageName}", i.dataString)
        // The app context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to start
        // a screen from it.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun openAutostartOpensTheMakersScreen() {
        // With the manufacturer set through ShadowBuild, openAutostart returns true and starts
        // that maker's autostart component by explicit name.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(true, js.call("openAutostart"))
        assertEquals(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            shadowOf(app).nextStartedActivity.component
        )
    }

    @Test
    fun alarmPlayerPlaysTheBundledToneVibratesAndRestoresTheVolume() {
        val audio = app.getSystemService(AudioManager::class.java)
        // The alarm volume is set low first, so the test can see it raised while ringing and put
        // back after.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        val tone = AlarmPlayer.soundUri(app)!!
        assertEquals("android.resource://${app.packageName}/${R.raw.alarm_tone}", tone.toString())
        // ShadowMediaPlayer plays only data sources it has media info for. Registering the bundled
        // tone lets the first choice succeed, and no played tones proves that the beep fallback
        // was not used.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo())
        AlarmPlayer.start(app, "t1")
        assertTrue(AlarmPlayer.isPlaying())
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertTrue(shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // The volume goes to 70% of the maximum, cut down to an integer: a maximum of 7 gives 4.
        assertEquals((max * 0.7f).toInt(), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        AlarmPlayer.stop(app)
        assertFalse(AlarmPlayer.isPlaying())
        // stop puts back the volume that was there before start, here 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }
}
