package ru.solrilor.notifications.update

/** Итог ручной проверки обновления. */
enum class ManualUpdateCheckOutcome {
    /** Обновление уже выполняется. */
    ALREADY_IN_PROGRESS,

    /** Установлена актуальная версия. */
    UP_TO_DATE,

    /** Найдена новая версия. */
    UPDATE_FOUND,

    /** Проверка не удалась. */
    FAILED,
}
