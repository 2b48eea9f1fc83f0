package com.syrodex.app.calls

/** Erreur d'appel portant un code (media, closed, failed, sdp, ice…). */
class CallError(val code: String, message: String) : Exception(message)
