/*
 * Top-level tabs; navigation starts on CHAT and reset returns there.
 */
package com.syrodex.app.ui

enum class Tab { VPN, CHAT, SETTINGS }
