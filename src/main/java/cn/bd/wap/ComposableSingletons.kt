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
    internal val lambda1: @Composable () -> Unit = @Composable {
      MainScreen()
    }
    /**
     * Wraps lambda1 in a full-size white Surface, so MainScreen never draws over a transparent
     * background.
     */
    internal val lambda2: @Composable () -> Unit = @Composable {
      Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
        content = lambda1
      )
    }
    /**
     * Nesting order matters: the theme wraps lambda2 so the Surface and MainScreen inherit its
     * colors and typography.
     */
    internal val lambda3: @Composable () -> Unit = @Composable {
      YetuTheme(content = lambda2)
    }
    /**
     * lambda4 and lambda5 only supply fixed dialog titles and do not depend on the screen chain.
     */
    internal val lambda4: @Composable () -> Unit = @Composable {
      DialogTitle("服务协议与隐私政策")
    }
    internal val lambda5: @Composable () -> Unit = @Composable {
      DialogTitle("确认提示")
    }
  }
}
