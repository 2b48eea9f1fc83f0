package com.syrodex.app.ui

import java.util.concurrent.atomic.AtomicBoolean

/* Состояние интерфейса, общее для всего процесса: навигация создаётся один раз. */
object UiSession {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still get one shared
     * Nav.
     */
    val nav by lazy { Nav() }

    /* Запрос разрешения на уведомления выдаётся ровно один раз за жизнь процесса:
       compareAndSet возвращает true только при первом вызове. */
    private val notificationAsked = AtomicBoolean(false)

    fun claimNotificationRequest(): Boolean = notificationAsked.compareAndSet(false, true)
}
