package cn.bd.wap

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does: BdApplication first, then the launcher activity of the manifest,
 * following each activity that one starts. Once the splash has passed (about 1 s) it prints the
 * foreground activity, the texts on its screen and dialogs, and the URL its WebView has loaded.
 * -Dstart.click=label,label taps those buttons in turn before printing.
 * A runner, not a test: Surefire runs no class of this name unless told to (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = ApplicationProvider.getApplicationContext<BdApplication>()

    @Test
    fun start() {
        var foreground = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        Thread.sleep(1200)
        foreground = follow(foreground)
        System.getProperty("start.click", "").split(',').filter { it.isNotBlank() }.forEach { label ->
            val button = nodes(merged = true).firstOrNull {
                it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") == label &&
                    it.config.getOrNull(SemanticsActions.OnClick) != null
            } ?: error("no button \"$label\"")
            println("tap: $label")
            button.config[SemanticsActions.OnClick].action!!()
            foreground = follow(foreground)
        }
        val activity = foreground.get()
        println("foreground activity: ${activity.javaClass.name}" + if (activity.isFinishing) " (finishing)" else "")
        nodes(merged = false).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") }
            .forEach { println("  text: $it") }
        views().filterIsInstance<WebView>().forEach { println("  WebView URL: ${shadowOf(it).lastLoadedUrl}") }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            .also { idle() }

    private fun follow(current: ActivityController<Activity>): ActivityController<Activity> {
        idle()
        val next = shadowOf(app).nextStartedActivity
        if (current.get().isFinishing && (next != null || !current.get().isDestroyed)) current.pause().stop().destroy()
        return if (next == null) current else follow(launch(next))
    }

    private fun views(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()
        return WindowManagerGlobal.getInstance().windowViews.flatMap { walk(it) }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return views().filterIsInstance<ViewRootForTest>().flatMap {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }
}
