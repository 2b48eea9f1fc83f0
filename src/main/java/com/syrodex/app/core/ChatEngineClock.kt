package com.syrodex.app.core

/** The real wall clock. */
internal val ChatEngineClock: () -> Long = System::currentTimeMillis
