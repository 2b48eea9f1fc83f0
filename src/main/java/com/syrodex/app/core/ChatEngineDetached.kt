package com.syrodex.app.core

// Runs the block detached from the caller's cancellation.
private suspend fun <T> detachedBody(block: suspend () -> T): T =
    kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) { block() }
