package cn.bd.wap

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import cn.bd.wap.ui.theme.YetuTheme

/**
 * 启动页使用的可组合 lambda 单例。
 */
internal object ComposableSingletons {
  internal object SplashActivityKt {
    internal val mainScreen: @Composable () -> Unit = @Composable {
      MainScreen()
    }
    /**
     * Wraps mainScreen in a full-size white Surface, so MainScreen never draws over a transparent
     * background.
     */
    internal val mainScreenSurface: @Composable () -> Unit = @Composable {
      Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
        content = mainScreen
      )
    }
    /**
     * Nesting order matters: the theme wraps mainScreenSurface so the Surface and MainScreen
     * inherit its colors and typography.
     */
    internal val themedMainScreen: @Composable () -> Unit = @Composable {
      YetuTheme(content = mainScreenSurface)
    }
    /**
     * policyDialogTitle and confirmDialogTitle only supply fixed dialog titles and do not depend
     * on the screen chain.
     */
    internal val policyDialogTitle: @Composable () -> Unit = @Composable {
      DialogTitle("服务协议与隐私政策")
    }
    internal val confirmDialogTitle: @Composable () -> Unit = @Composable {
      DialogTitle("确认提示")
    }
  }
}
