package com.syrodex.app.ui.data

/** In-app update state and its progress. */
data class UiUpdate(
    val state: String = "idle",
    val version: String? = null,  // the available/target release version
    val percent: Int = 0,         // progress percent
    val message: String? = null,  // status / error line
    val currentVersion: String = "", // this build's version
)
