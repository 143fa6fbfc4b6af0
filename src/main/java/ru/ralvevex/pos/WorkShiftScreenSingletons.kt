/*
 * Keeps fixed composable lambdas as vals of one object, so each is built once and the same
 * instance is handed out on every use. Each lambda draws either an icon or a single text label.
 */
package ru.ralvevex.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the work shift screen.
object WorkShiftScreenSingletons {
  /**
   * AutoMirrored flips the arrow in right-to-left layouts, and the content description gives
   * screen readers a label.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
  }

  /**
   * The RowScope receiver makes this fit row-based content slots, such as a Material 3 button's
   * content parameter.
   */
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043c\u0435\u043d\u0443")
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0441\u043c\u0435\u043d\u0443")
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u0442\u0430\u0442\u0443\u0441")
  }

  internal val lambda_5: @Composable RowScope.() -> Unit = {
    Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043c\u043e\u044e \u0441\u043c\u0435\u043d\u0443")
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f")
  }

  /**
   * Unlike the others, this lambda has no RowScope receiver, so it suits slots that take a plain
   * composable.
   */
  internal val lambda_7: @Composable () -> Unit = {
    Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0440\u0430\u0431\u043e\u0447\u0443\u044e \u0441\u043c\u0435\u043d\u0443?")
  }
}
