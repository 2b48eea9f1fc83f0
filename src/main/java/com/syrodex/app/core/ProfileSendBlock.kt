/*
 * Passes the recipient to send and returns its reply unchanged.
 */
package com.syrodex.app.core

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.profileSendBlock(send: suspend (String) -> String, to: String): String = send(to)
