/*
 * Builds the package's own launcher intent, flagged to open in a new task and clear any existing
 * one.
 */
package ru.solrilor.notifications.restart

import android.content.Context
import android.content.Intent

/**
 * Строит launch-intent приложения для рестарта: NEW_TASK | CLEAR_TASK.
 */
object AppRestartIntent {

    /** NEW_TASK | CLEAR_TASK. */
    const val RESTART_FLAGS: Int =
        Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK

    fun build(context: Context): Intent {
        // A missing launcher activity throws IllegalStateException via error instead of returning
        // null.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("No launcher activity registered for ${context.packageName}")
        return launch.addFlags(RESTART_FLAGS)
    }
}
