/*
 * Four phases of a live call; unrecognised engine phases become CONNECTING.
 */
package com.syrodex.app.ui.data

enum class CallPhase { CALLING, CONNECTING, WAITING, ACTIVE }
