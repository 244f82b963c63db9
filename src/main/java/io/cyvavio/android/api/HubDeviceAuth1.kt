package io.cyvavio.android.api

import kotlinx.coroutines.delay

/** Waits the given number of milliseconds. */
internal val hubDeviceAuthSleep: suspend (Long) -> Unit = { delay(it) }
