/*
 * Static entry points that forward guard and order-audio requests to CxOrderGuardService. start
 * prepares the notification channel, then sends an ACTION_START intent carrying the raw options
 * JSON; stop sends ACTION_STOP. start and stop report false when any Throwable is thrown, while
 * the status and audio calls return the service's own results.
 */
package uts.sdk.modules.cxOrderGuard

import android.content.Intent
import android.os.Build
import android.util.Log

object CxOrderGuardNative {

    private const val LOG_TAG = "CxOrderGuard"

    @JvmStatic
    fun start(context: android.content.Context, optionsJson: String): Boolean {
        return try {
            Log.i(LOG_TAG, "start guard requested: ${optionsJson}")
            val applicationContext = context.applicationContext
            // Set up before the service is started, so the channel already exists when the service
            // runs.
            CxOrderGuardService.createMerchantOrderAlarmChannel(applicationContext)
            val intent = Intent(applicationContext, CxOrderGuardService::class.java)
            intent.setAction(CxOrderGuardService.ACTION_START)
            intent.putExtra(CxOrderGuardService.EXTRA_OPTIONS, optionsJson)
            // From Android 8.0, a service started from the background must use
            // startForegroundService, which obliges the service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
            true
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "start guard failed", e)
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun stop(context: android.content.Context): Boolean {
        return try {
            Log.i(LOG_TAG, "stop guard requested")
            val applicationContext = context.applicationContext
            val intent = Intent(applicationContext, CxOrderGuardService::class.java)
            intent.setAction(CxOrderGuardService.ACTION_STOP)
            applicationContext.startService(intent)
            true
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "stop guard failed", e)
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun isRunning(): Boolean {
        return CxOrderGuardService.isRunning
    }

    @JvmStatic
    fun playOrderAudio(context: android.content.Context, optionsJson: String): Boolean {
        Log.i(LOG_TAG, "play order audio requested: ${optionsJson}")
        return CxOrderGuardService.playOrderAudio(context.applicationContext, optionsJson)
    }

    @JvmStatic
    fun stopOrderAudio(): Boolean {
        Log.i(LOG_TAG, "stop order audio requested")
        return CxOrderGuardService.stopOrderAudio()
    }

}
