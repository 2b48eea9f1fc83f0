package com.syrodex.app.core

// Horloge par défaut : System.currentTimeMillis.
internal val SyrodexNetClock3: () -> Long = System::currentTimeMillis
