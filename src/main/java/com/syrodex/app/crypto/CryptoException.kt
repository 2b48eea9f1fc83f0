package com.syrodex.app.crypto

/** Erreur crypto typée par un [code] stable. */
internal class CryptoException(
    val code: String,
    message: String = code,
    cause: Throwable? = null,
) : Exception(message, cause)
