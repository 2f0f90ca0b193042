/*
 * Shares state between the JS entry points and CxShortVideoPlayerActivity. open stores the options
 * JSON and starts the activity with a fade. bind and unbind track that activity weakly, and close
 * finishes whichever one is bound.
 */
package uts.sdk.modules.cxShortVideoPlayer

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

object CxShortVideoPlayerNative {
	private var activityRef: WeakReference<CxShortVideoPlayerActivity>? = null
	internal var optionsJson: String = ""

	@JvmStatic
	fun open(activity: Activity, options: String) {
		optionsJson = options
		val intent = Intent(activity, CxShortVideoPlayerActivity::class.java)
		activity.startActivity(intent)
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
	}

	@JvmStatic
	fun close() {
		activityRef?.get()?.finish()
	}

	internal fun bind(activity: CxShortVideoPlayerActivity) {
		activityRef = WeakReference(activity)
	}

	internal fun unbind(activity: CxShortVideoPlayerActivity) {
		// The reference is cleared only when the same instance unbinds, so an older activity
		// ending after a newer one has bound leaves the newer reference in place.
		if (activityRef?.get() == activity) {
			activityRef = null
		}
	}
}
