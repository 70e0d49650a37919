/*
 * Shows the system splash screen for at least one second while reading the stored policy-agreement
 * flag, then either opens WebActivity or leaves the themed main screen in place. onCreate installs
 * the splash first, and a coroutine on the IO dispatcher reads the flag from MMKV and waits out
 * the rest of the second. It then switches to the main thread to call nextAction and release the
 * splash. Back presses always finish the activity.
 */
package cn.bd.wap

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : ComponentActivity() {

    private fun checkIsAgreePolicy(): Boolean {
        // A missing key reads as false, so a first launch counts as not agreed.
        return MMKV.defaultMMKV().decodeBool(storeKeyPolicyAgreeState, false)
    }

    private fun initSplashScreen() {
        val splashStart = SystemClock.uptimeMillis()
        val splashScreen = installSplashScreen()
        // 设置了闪屏显示条件
        val msLimit = 1000L

        // The splash stays up until the coroutine swaps this condition for one that returns false.
        splashScreen.setKeepOnScreenCondition { true }
        CoroutineScope(Dispatchers.IO).launch {
            val isAgree = checkIsAgreePolicy()

            val msCheckCost = SystemClock.uptimeMillis() - splashStart
            // If the read took 150 ms, msExtra is 850, so the coroutine waits 850 ms. If the read
            // took 1200 ms, msExtra is negative and there is no delay.
            val msExtra = msLimit - msCheckCost

            if (msExtra > 0) delay(msExtra)
            // Starting an activity and changing the splash condition happen on the main thread,
            // after the flag has been read.
            withContext(Dispatchers.Main) {
                nextAction(isAgree)
                // 释放logo显示条件
                splashScreen.setKeepOnScreenCondition { false }
            }
        }
    }

    /**
     * Only an agreed user goes to WebActivity. Otherwise this activity stays open with the policy
     * dialogs of MainScreen.
     */
    fun nextAction(isAgree: Boolean) {
        if (isAgree) {
            val intent = Intent(this, WebActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initSplashScreen()

        // This content is what the user sees once the splash is released without agreement.
        setContent(content = ComposableSingletons.SplashActivityKt.themedMainScreen)

        // This callback is enabled from the start, so back always finishes this activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            }
        )
    }


    companion object {
        /**
         * The reader looks up the flag under this key, so changing it makes values saved under the
         * old key read as false.
         */
        const val storeKeyPolicyAgreeState = "is_agree_policy"
    }
}
