package com.syrodex.app.contract

// Error carrying a code; the message defaults to the code.
class NetError(val code: String, message: String = code) : Exception(message)
