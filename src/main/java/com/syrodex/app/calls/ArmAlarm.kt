package com.syrodex.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// alarmJob peut être remplacé pendant delay() : on ne le remet à zéro que s'il est encore le nôtre.
    internal suspend fun CallCore.armAlarm(scope: CoroutineScope, next: Long) {
        // A non-positive delay means the deadline has passed, so catchUp runs at once.
        val delayMs = next - monoNow()
        if (delayMs > 0) delay(delayMs)
        if (alarmJob === scope.coroutineContext[Job]) {
            alarmJob = null
            alarmAt = 0L
        }
        // Runs even when alarmJob was replaced during the delay.
        catchUp()
    }
