/*
 * Four interface phases: loading, failed, welcome and main.
 */
package com.syrodex.app.ui

enum class Phase { LOADING, FAILED, WELCOME, MAIN }
