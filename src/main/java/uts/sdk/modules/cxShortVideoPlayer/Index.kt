/*
 * Checks the player options, turns them into JSON and hands the string to
 * CxShortVideoPlayerNative.open. An empty item list, a null activity or a failed stringify logs an
 * error and returns without opening. Closing and the ByJs wrappers forward directly.
 */
package uts.sdk.modules.cxShortVideoPlayer

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

val openShortVideoPlayer = fun(options: CxShortVideoPlayerOptions) {
	// The emptiness check runs before the activity lookup, so an empty list is reported even when
	// no activity is available.
	if (options.items.length <= 0) {
		console.error("[cx-short-video-player] items is empty")
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		console.error("[cx-short-video-player] activity is null")
		return
	}
	val optionsJson = JSON.stringify(options)
	if (optionsJson == null) {
		console.error("[cx-short-video-player] stringify options failed")
		return
	}
	CxShortVideoPlayerNative.open(activity, optionsJson)
}

val closeShortVideoPlayer = fun() {
	CxShortVideoPlayerNative.close()
}

fun openShortVideoPlayerByJs(options: CxShortVideoPlayerOptionsJSONObject) {
	openShortVideoPlayer(
		CxShortVideoPlayerOptions(
			items = options.items,
			initialIndex = options.initialIndex,
			muted = options.muted,
			loop = options.loop,
			source = options.source
		)
	)
}

fun closeShortVideoPlayerByJs() {
	closeShortVideoPlayer()
}
