/*
 * Update progress snapshot; state defaults to "idle" and every other field to null.
 */
package com.syrodex.app.contract

data class UpdateStatus(
    val state: String = "idle",
    val version: String? = null,
    val percent: Int? = null,
    val message: String? = null,
    val current: String? = null,
)
