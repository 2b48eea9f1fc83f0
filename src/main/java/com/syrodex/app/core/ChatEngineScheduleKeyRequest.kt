package com.syrodex.app.core

import kotlinx.coroutines.delay

/** Wait, then request a group key. */
suspend fun ChatEngine.scheduleKeyRequest(delayMs: Long, groupId: String) {
    delay(delayMs)
    keyReqTimers.remove(groupId)
    // Unlike scheduleCatchUp, the key request runs outside the chain lock.
    requestGroupKey(groupId)
}
