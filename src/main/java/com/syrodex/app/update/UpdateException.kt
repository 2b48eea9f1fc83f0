package com.syrodex.app.update

/** An update step that failed; [message] is shown to the user as it is. */
class UpdateException(message: String) : Exception(message)
