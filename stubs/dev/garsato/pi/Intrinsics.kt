// Stands in for kotlin.jvm.internal.Intrinsics (R8-merged with app helpers); checks handed on to kotlin.
package dev.garsato.pi

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

object Intrinsics {
    @JvmStatic fun checkNotNullParameter(value: Any?, name: String) =
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name)

    @JvmStatic fun checkNotNullExpressionValue(value: Any?, expression: String) =
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression)

    @JvmStatic fun checkNotNull(value: Any?) = kotlin.jvm.internal.Intrinsics.checkNotNull(value)

    @JvmStatic fun areEqual(first: Any?, second: Any?): Boolean = kotlin.jvm.internal.Intrinsics.areEqual(first, second)

    /** androidx's viewModelScope: one scope per view model (main thread, supervisor job), cancelled when it is cleared. */
    @JvmStatic fun viewModelScope(viewModel: ViewModel): kotlinx.coroutines.CoroutineScope = synchronized(viewModel) {
        viewModel.getCloseable(VIEW_MODEL_SCOPE) as ViewModelScope?
            ?: ViewModelScope().also { viewModel.addCloseable(VIEW_MODEL_SCOPE, it) }
    }

    private const val VIEW_MODEL_SCOPE = "androidx.lifecycle.viewModelScope"

    private class ViewModelScope : kotlinx.coroutines.CoroutineScope, AutoCloseable {
        /**
         * Every resumption is posted to the main looper, even on the main thread; androidx uses
         * Dispatchers.Main.immediate, which runs them in place there.
         */
        override val coroutineContext = SupervisorJob() + Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()

        override fun close() = coroutineContext.cancel(null)
    }
}
