// Stands in for androidx.core parts: system-bar protection attributes, RequestExecutor's reply, font callback.
package dev.garsato.pi

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import java.util.concurrent.Callable
import java.util.function.Consumer

class SheetState {
    @JvmField var anchorX = 0
    @JvmField var anchorY = 0
    @JvmField var insets: EdgeInsets = EdgeInsets.ZERO
    @JvmField var insetsApplied = false
    @JvmField var background: Drawable? = null
    @JvmField var translationX = 0f
    @JvmField var translationY = 0f
    @JvmField var alpha = 1f
    @JvmField var host: SheetHost? = null
}

class SheetHost(@JvmField val view: View)

class SheetCallback

interface TaskCallable : Callable<Any?>

interface ResultCallback : Consumer<Any?>

class CallbackMessage(
    kind: Int,
    @JvmField val callback: ResultCallback,
    @JvmField val result: Any?,
    flag: Boolean,
) : Runnable {
    override fun run() = callback.accept(result)
}

interface TypefaceCallback {
    fun onFontLoaded(typeface: Typeface)
}
