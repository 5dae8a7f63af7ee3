package com.melnomex.androidgodsmenu.viewmodel

/**
 * Receives a snapshot of every feature's enabled flag, by name.
 */
interface FlagsListener {
    fun onFlagsChanged(newStates: Map<String, Boolean>)
}
