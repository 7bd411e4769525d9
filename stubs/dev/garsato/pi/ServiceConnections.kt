// Stands in for libsu root-service and Shizuku connection records, and a small executor-backed dispatcher.
package dev.garsato.pi

import android.content.ComponentName
import android.content.ServiceConnection
import android.util.Pair
import java.util.concurrent.Executor

class BinderOwner(component: ComponentName, daemon: Boolean) : Pair<ComponentName, Boolean>(component, daemon)

class BinderConnection

class BinderPair(handle: BinderHandle, executor: Executor) : Pair<BinderHandle, Executor>(handle, executor)

class ConnectionRecord(@JvmField var component: ComponentName?) {
    @JvmField val connections = HashSet<ServiceConnection>()
}

class Dispatcher(@JvmField val executor: Executor)

class Request(@JvmField val action: Runnable)

class DispatchTask(@JvmField val request: Request, dispatcher: Dispatcher) : Runnable {
    override fun run() = request.action.run()
}

open class Outcome

interface ResultListener {
    fun onResult(outcome: Outcome)
}
