/*
 * Shared setup of the Robolectric tests: the Expo module as the host creates it, and helpers that
 * deliver broadcasts to AlarmReceiver the way AlarmManager and the notification buttons do.
 */
package expo.modules.voicetaskalarm

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class AlarmTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val am = app.getSystemService(AlarmManager::class.java)
    protected val nm = app.getSystemService(NotificationManager::class.java)
    protected lateinit var js: ModuleDefinitionData
    protected val inOneHour = System.currentTimeMillis() + 3_600_000L

    @Before
    fun setUp() {
        val module = VoiceTaskAlarmModule()
        module.appContext = AppContext(app)
        js = module.definition()
    }

    @After
    fun tearDown() {
        AlarmPlayer.stop(app)
    }

    protected fun schedule(taskId: String, at: Long, kind: String = "alarm") =
        js.call("schedule", listOf(taskId, "Title $taskId", at.toDouble(), kind))

    protected fun alarms() = shadowOf(am).scheduledAlarms

    /** Delivers a PendingIntent's broadcast to AlarmReceiver, as Android does. */
    protected fun deliver(pi: PendingIntent) = AlarmReceiver().onReceive(app, shadowOf(pi).savedIntent)

    /** The FIRE broadcast that AlarmManager holds for the task and kind. */
    protected fun fireIntent(taskId: String, kind: String): Intent = alarms().map { shadowOf(it.operation).savedIntent }
        .single { it.getStringExtra("taskId") == taskId && it.getStringExtra("kind") == kind }

    protected fun fire(taskId: String, kind: String) = AlarmReceiver().onReceive(app, fireIntent(taskId, kind))

    /** The ringing state that both the service and showAlarm's direct path leave. */
    protected fun assertRings(taskId: String, n: Notification, screen: Intent) {
        assertEquals("Title $taskId", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Выключить", "Отложить на 10 мин"), n.actions.map { it.title.toString() })
        assertTrue(AlarmPlayer.isPlaying())
        assertEquals(AlarmActivity::class.java.name, screen.component!!.className)
        assertEquals(taskId, screen.getStringExtra("taskId"))
        assertEquals("Title $taskId", screen.getStringExtra("title"))
    }

    protected fun hhmm(at: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))

    protected fun openScreen(taskId: String) = Robolectric.buildActivity(
        AlarmActivity::class.java,
        Intent(app, AlarmActivity::class.java).putExtra("taskId", taskId)
            .putExtra("title", "Title $taskId").putExtra("at", inOneHour)
    ).setup().get()
}
