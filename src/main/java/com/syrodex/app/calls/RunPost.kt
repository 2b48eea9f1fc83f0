package com.syrodex.app.calls

/** Runs a pre-built send block. */
internal suspend fun runPost(block: suspend () -> Unit) = block()
