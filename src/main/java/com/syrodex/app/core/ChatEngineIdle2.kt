package com.syrodex.app.core

// Empty step of idle: does nothing.
internal suspend fun ChatEngine.idleBody2() = Unit
