/*
 * Keeps the pairing flag behind a getter and setter lambda pair and reports it as
 * AccountConnectionStatus or a boolean. Each call goes back to the getter, so nothing is cached;
 * create binds the lambdas to a private SharedPreferences file under KEY_CONNECTED, defaulting to
 * false.
 */
package ru.solrilor.notifications.pairing

import android.content.Context

/**
 * Локальное (не секретное) состояние привязки аккаунта для UX.
 *
 * Хранит только флаг «подключено» — без кода, токенов и серверных данных.
 */
class AccountConnectionStore(
    private val getFlag: () -> Boolean,
    private val setFlag: (Boolean) -> Unit,
) {

    fun read(): AccountConnectionStatus =
        if (getFlag()) AccountConnectionStatus.CONNECTED else AccountConnectionStatus.NOT_CONNECTED

    fun isConnected(): Boolean = getFlag()

    fun markConnected() = setFlag(true)

    fun markDisconnected() = setFlag(false)

    companion object {
        const val PREFS_NAME = "solrilor_notifications_pairing"
        const val KEY_CONNECTED = "account_connected"

        fun create(context: Context): AccountConnectionStore {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return AccountConnectionStore(
                getFlag = { prefs.getBoolean(KEY_CONNECTED, false) },
                setFlag = { value -> prefs.edit().putBoolean(KEY_CONNECTED, value).apply() },
            )
        }
    }
}
