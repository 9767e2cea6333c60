package ru.solrilor.notifications.update

/** Внутренний итог одной попытки проверки обновления. */
internal enum class CheckOutcome {
    THROTTLED,
    IN_FLIGHT_SKIPPED,
    BUSY_SKIPPED,
    UP_TO_DATE,
    UPDATE_STARTED,
    FAILED,
}
