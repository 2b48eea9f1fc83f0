package com.syrodex.app.ui.screens

/** Import form state: token and password. */
private class ImportForm(val token: String, val pass: String)
