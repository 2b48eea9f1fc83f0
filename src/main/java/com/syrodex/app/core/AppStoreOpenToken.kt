package com.syrodex.app.core

import com.syrodex.app.crypto.Account
import com.syrodex.app.crypto.KeyBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Opens an exported account token off the caller's thread.
internal suspend fun openToken(passphrase: String, token: String): KeyBundle =
    withContext(Dispatchers.IO) { Account.importAccount(passphrase, token) }
