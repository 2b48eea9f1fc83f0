package com.syrodex.app.core

// Horloge par défaut : System.currentTimeMillis.
internal val SyrodexNetClock4: () -> Long = System::currentTimeMillis
