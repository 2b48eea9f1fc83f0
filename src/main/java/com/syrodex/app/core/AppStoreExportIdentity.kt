package com.syrodex.app.core

import com.syrodex.app.crypto.Account
import com.syrodex.app.crypto.KeyBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the account export off the caller's thread.
internal suspend fun exportIdentity(passphrase: String, bundle: KeyBundle): String =
    withContext(Dispatchers.IO) { Account.exportAccount(passphrase, bundle) }
