/*
 * The string get and put methods that InstallIdStore reads and writes its ID through.
 */
package ru.solrilor.notifications.identity

interface KeyValueStore {
    fun getString(key: String): String?

    fun putString(key: String, value: String)
}
