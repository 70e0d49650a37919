/*
 * Robolectric tests that drive SplashActivity's Compose consent dialogs through a compose rule.
 * They tap texts by label and then check three things: the MMKV flag is_agree_policy, the next
 * activity started (read through the activity's shadow) and whether the splash is finishing. The
 * rule starts a fresh SplashActivity for each test. One test stores consent first and recreates
 * the activity to follow the returning-user path.
 */
package cn.bd.wap

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import cn.bd.wap.config.AppConfig
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<SplashActivity>()

    /**
     * Robolectric removes the intent it returns, so each call consumes one start. Null means
     * nothing further was started.
     */
    private fun nextStarted(): Intent? = shadowOf(rule.activity).nextStartedActivity

    /**
     * Shared check for both agree paths: consent is stored, WebActivity is started with the home
     * url, and the splash is finishing.
     */
    private fun assertAgreed() {
        assertTrue(MMKV.defaultMMKV().decodeBool("is_agree_policy", false))
        val started = nextStarted()!!
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals(AppConfig.getUrl(), started.getStringExtra("webUrl"))
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun firstLaunchShowsPolicyDialogAndAgreeOpensWebActivity() {
        // Robolectric creates the manifest's application class, so the application context here
        // must be BdApplication.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is BdApplication)
        rule.onNodeWithText("温馨提示").assertExists()
        rule.onNodeWithText("暂不同意").assertExists()
        // substring is needed because the link is one span inside a single long annotated text
        // node.
        rule.onNodeWithText("《第三方信息共享清单》", substring = true).assertExists()
        rule.onNodeWithText("同意并继续").performClick()
        assertAgreed()
    }

    @Test
    fun declineShowsSecondDialogWhichExitsOrAgrees() {
        rule.onNodeWithText("暂不同意").performClick()
        rule.onNodeWithText("否则将退出应用", substring = true).assertExists()
        // Declining twice ends at "exit": the activity finishes and starts nothing.
        rule.onNodeWithText("退出应用").performClick()
        assertTrue(rule.activity.isFinishing)
        assertNull(nextStarted())
    }

    @Test
    fun secondDialogAgreeStoresConsent() {
        rule.onNodeWithText("暂不同意").performClick()
        rule.onNodeWithText("同意并继续").performClick()
        assertAgreed()
    }

    @Test
    fun linkTapOpensItsUrlAndPlainTextOpensNothing() {
        val text = rule.onNodeWithText("《隐私政策》", substring = true)
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, which gives the character
        // positions used below to tap inside a span rather than on the whole node.
        text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        val content = layout[0].layoutInput.text.text
        // indexOf + 1 aims at the first character after the opening bracket, which lies inside the
        // privacy link's annotation.
        text.performTouchInput { click(layout[0].getBoundingBox(content.indexOf("《隐私政策》") + 1).center) }
        val started = nextStarted()!!
        assertEquals("https://policy.example/pub_agreement/info?id=12", started.getStringExtra("webUrl"))
        // Following a link leaves the dialog's activity running, unlike agreeing.
        assertFalse(rule.activity.isFinishing)
        // "务必" sits in the plain lead text, which carries no url annotation, so the tap starts
        // nothing and the dialog stays.
        text.performTouchInput { click(layout[0].getBoundingBox(content.indexOf("务必")).center) }
        assertNull(nextStarted())
        rule.onNodeWithText("温馨提示").assertExists()
    }

    @Test
    fun returningUserGoesToWebActivityAfterSplash() {
        MMKV.defaultMMKV().encode("is_agree_policy", true)
        // recreate makes the activity read the stored flag again. The splash moves on only after a
        // delay, so the test waits up to 3000 ms for it to finish.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(3000) { rule.activity.isFinishing }
        assertEquals(WebActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun backFinishesSplash() {
        // Back on the consent screen finishes the splash instead of dismissing the dialog.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }
}
