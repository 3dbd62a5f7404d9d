/*
 * Links AlarmController to the open alarm screen. AlarmActivity sets onStop while it is shown and
 * clears it when destroyed; requestStop hands a task id to it, so stopping a task's ringing also
 * closes that task's screen.
 */
package expo.modules.voicetaskalarm

object AlarmUi {
    @Volatile var onStop: ((String) -> Unit)? = null

    fun requestStop(taskId: String) {
        onStop?.invoke(taskId)
    }
}
