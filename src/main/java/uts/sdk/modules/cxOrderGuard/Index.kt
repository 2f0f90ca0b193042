/*
 * Wraps the order guard's start, stop, running check and audio playback as function values that
 * delegate to CxOrderGuardNative. Calls that need the Android app context fetch it first, and they
 * log an error and return false when it is null. Option objects are turned into a JSON string
 * before they are passed on. The ByJs functions copy a JSON-object argument into the typed options
 * and forward it to the matching function.
 */
package uts.sdk.modules.cxOrderGuard

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
val startOrderGuard = fun(options: CxOrderGuardOptions?): Boolean {
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		console.error("[cx-order-guard] app context is null")
		return false
	}
	// Null options are sent as an empty JSON object, and a failed stringify falls back to "{}", so
	// the native call always gets a string.
	val optionsJson = JSON.stringify(options ?: UTSJSONObject()) ?: "{}"
	return CxOrderGuardNative.start(appContext, optionsJson)
}

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
val stopOrderGuard = fun(): Boolean {
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		console.error("[cx-order-guard] app context is null")
		return false
	}
	return CxOrderGuardNative.stop(appContext)
}

val isOrderGuardRunning = fun(): Boolean {
	return CxOrderGuardNative.isRunning()
}

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
val playOrderGuardAudio = fun(options: CxOrderGuardPlayOptions?): Boolean {
	val appContext = UTSAndroid.getAppContext()
	if (appContext == null) {
		console.error("[cx-order-guard] app context is null")
		return false
	}
	val optionsJson = JSON.stringify(options ?: UTSJSONObject()) ?: "{}"
	return CxOrderGuardNative.playOrderAudio(appContext, optionsJson)
}

val stopOrderGuardAudio = fun(): Boolean {
	return CxOrderGuardNative.stopOrderAudio()
}

/**
 * A null argument stays null, which startOrderGuard turns into "{}". Otherwise only these six
 * fields are copied, and any other keys on the JSON object are dropped.
 */
fun startOrderGuardByJs(options: CxOrderGuardOptionsJSONObject?): Boolean {
	return startOrderGuard(
		if (options != null) CxOrderGuardOptions(
			notificationTitle = options.notificationTitle,
			notificationContent = options.notificationContent,
			audioPath = options.audioPath,
			repeatTimes = options.repeatTimes,
			heartbeatIntervalSeconds = options.heartbeatIntervalSeconds,
			enableWakeLock = options.enableWakeLock
		) else null
	)
}

fun stopOrderGuardByJs(): Boolean {
	return stopOrderGuard()
}

fun isOrderGuardRunningByJs(): Boolean {
	return isOrderGuardRunning()
}

/**
 * Same mapping for playback, but only audioPath and repeatTimes are copied.
 */
fun playOrderGuardAudioByJs(options: CxOrderGuardPlayOptionsJSONObject?): Boolean {
	return playOrderGuardAudio(
		if (options != null) CxOrderGuardPlayOptions(
			audioPath = options.audioPath,
			repeatTimes = options.repeatTimes
		) else null
	)
}

fun stopOrderGuardAudioByJs(): Boolean {
	return stopOrderGuardAudio()
}
