package ru.solrilor.notifications.pairing

/**
 * Категория ошибки сопряжения — без сырого ответа сервера.
 * Маппится из HTTP-статуса и `error`-кода ответа.
 */
enum class FailureKind {
    /** Неверный код или тело запроса (HTTP 400, invalid_code / invalid_payload). */
    INVALID_CODE,

    /** Установка уже привязана к другому аккаунту (HTTP 409, installation_linked_to_another_account). */
    CONFLICT,

    /** Доступ запрещён / пользователь не активен (HTTP 403, forbidden / user_not_active). */
    FORBIDDEN,

    /** Нет сети / таймаут. */
    NETWORK,

    /** Не удалось получить Firebase Installation ID на устройстве. */
    FID_UNAVAILABLE,

    /** Прочее / неожиданный статус. */
    UNKNOWN,
}
