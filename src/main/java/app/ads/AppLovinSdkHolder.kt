package app.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.sdk.AppLovinSdk

/**
 * Holds the process's AppLovin SDK once whenReady has asked for it, and runs work on the main
 * thread when the SDK is initialized.
 */
object AppLovinSdkHolder {
    private var sdk: AppLovinSdk? = null

    fun sdk(): AppLovinSdk? = sdk

    fun whenReady(context: Context, block: () -> Unit) {
        val main = Handler(Looper.getMainLooper())
        main.post {
            val instance = sdk ?: AppLovinSdk.getInstance(context.applicationContext).also { sdk = it }
            if (instance.isInitialized) block() else instance.initializeSdk { block() }
        }
    }
}
