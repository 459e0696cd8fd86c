package com.fenrovik.meettv.presentation.utils

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Recent NSD log lines for the screen, newest last. Only the last 50 are kept.
 */
object NsdLogger {
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    fun log(message: String) {
        Log.d("MeetTV-NSD", message)
        _logs.update { (it + message).takeLast(50) }
    }
}
