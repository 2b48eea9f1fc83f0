package com.syrodex.app.ui.data

/**
 * An error the screens can show: [code] picks the wording, [message] is the text to show.
 */
class UiError(val code: String, override val message: String?) : Exception(message)
