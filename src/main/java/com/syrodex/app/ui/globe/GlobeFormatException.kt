package com.syrodex.app.ui.globe

/** Asset du globe mal formé. */
class GlobeFormatException(message: String) : IllegalArgumentException(message)
