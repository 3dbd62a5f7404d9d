/*
 * The rules and branches the jobs rest on: what schedule rejects or normalises, refused exact
 * alarms, broadcasts without a task, the direct ringing path, the settings fallbacks and the
 * sound fallbacks.
 */
package expo.modules.voicetaskalarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

class AlarmRulesTest : AlarmTestBase() {

    /** AlarmManager of an app that may not set exact alarms: both exact calls throw. */
    @Implements(AlarmManager::class)
    class RefusingAlarmManager : ShadowAlarmManager() {
        @Implementation
        override fun setAlarmClock(info: AlarmManager.AlarmClockInfo, operation: PendingIntent): Unit =
            throw SecurityException("exact alarms denied")

        @Implementation
        override fun setExactAndAllowWhileIdle(type: Int, triggerAtTime: Long, operation: PendingIntent): Unit =
            throw SecurityException("exact alarms denied")
    }

    @Test
    fun scheduleRejectsPastTimesAndEmptyIdsAndTreatsUnknownKindsAsAlarms() {
        // A time equal to now is already past by the time schedule runs, and an empty task id is
        // refused. Neither leaves an alarm or a record.
        schedule("t1", System.currentTimeMillis())
        schedule("", inOneHour)
        assertTrue(alarms().isEmpty())
        assertEquals(emptyList<String>(), js.call("storedTaskIds"))
        schedule("t2", inOneHour, "later")
        assertEquals(inOneHour, alarms().single().alarmClockInfo!!.triggerTime)
        // The unknown kind "later" comes back in the FIRE broadcast as "alarm", so it is
        // normalised before it is stored.
        assertEquals("alarm", fireIntent("t2", "alarm").getStringExtra("kind"))
    }

    @Test
    @Config(shadows = [RefusingAlarmManager::class])
    fun refusedExactAlarmsFallBackToInexactOnesAndStillStore() {
        schedule("t1", inOneHour)
        schedule("t2", inOneHour, "pre")
        assertEquals(2, alarms().size)
        for (alarm in alarms()) {
            assertNull(alarm.alarmClockInfo)
            // The shadow records WINDOW_HEURISTIC for an inexact alarm. Both kinds keep their
            // requested trigger time, but without an alarm clock entry.
            assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
            assertEquals(inOneHour, alarm.triggerAtMs)
        }
        assertEquals(setOf("t1", "t2"), (js.call("storedTaskIds") as List<*>).toSet())
    }

    @Test
    fun broadcastsWithoutATaskIdDoNothing() {
        schedule("t1", inOneHour)
        for (action in listOf(AlarmController.ACTION_FIRE, AlarmController.ACTION_DISMISS)) {
            // Each broadcast carries a kind but no task id.
            AlarmReceiver().onReceive(app, Intent(action).putExtra("kind", "alarm"))
        }
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, shadowOf(nm).size())
        // t1's record survives even the DISMISS broadcast, so a broadcast without an id clears
        // nothing.
        assertEquals(listOf("t1"), js.call("storedTaskIds"))
    }

    @Test
    fun alarmRingsDirectlyWhenTheServiceCannotStart() {
        schedule("t1", inOneHour)
        // The wrapper throws only from startForegroundService, so AlarmService.start returns false
        // and the receiver rings directly. All other calls reach app, which is why the
        // notification and the started screen are read from app's shadows.
        val noService = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName =
                throw IllegalStateException("background start not allowed")
        }
        AlarmReceiver().onReceive(noService, fireIntent("t1", "alarm"))
        assertRings("t1", shadowOf(nm).getNotification(AlarmController.notificationId("t1", "alarm")),
            shadowOf(app).nextStartedActivity)
    }

    @Test
    fun openSettingsOpensEachNamedScreenAndFallsBackToAppDetails() {
        val screens = mapOf(
            "fullscreen" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "battery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "anything" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        )
        for ((which, action) in screens) {
            js.call("openSettings", listOf(which))
            // The which value is the failure message, so a failing case names its screen. Any
            // unknown name opens the app details screen.
            assertEquals(which, action, shadowOf(app).nextStartedActivity.action)
        }
        // From here on only the app details screen resolves, so "exact" must fall back to it.
        onlyAppDetailsOpens()
        js.call("openSettings", listOf("exact"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun openAutostartFallsBackToAppDetailsForAnUnknownMaker() {
        onlyAppDetailsOpens()
        // The default Robolectric manufacturer has no known autostart screen, so openAutostart
        // returns false and still opens app details.
        assertEquals(false, js.call("openAutostart"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun alarmPlayerFallsBackToTheSystemSoundThenToBeeps() {
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Only the system alarm sound is registered, so the bundled tone cannot play and the
        // player moves on to the system sound. Idling the main looper lets any posted work run
        // before the checks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmSound), ShadowMediaPlayer.MediaInfo())
        AlarmPlayer.start(app, "t1")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AlarmPlayer.isPlaying())
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        AlarmPlayer.stop(app)
        // Clearing the shadow's media info leaves no sound it can play. The player must then beep
        // through ToneGenerator and still report that it is playing.
        ShadowMediaPlayer.resetStaticState()
        AlarmPlayer.start(app, "t2")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AlarmPlayer.isPlaying())
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    /** Only the app details screen resolves, as on a system that lacks the other screens. */
    private fun onlyAppDetailsOpens() {
        // With checkActivities on, starting an activity that does not resolve throws, as on a
        // system without that screen.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        }
        // Only this exact action and package URI resolve, so a fallback that opens app details
        // must build its intent the same way.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, info)
    }
}
