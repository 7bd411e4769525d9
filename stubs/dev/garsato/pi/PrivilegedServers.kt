// Stands in for libsu's RootService binding and Shizuku's user-service binding; on the host the servers run in this process.
package dev.garsato.pi

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executor

/** Shizuku's UserServiceArgs. */
class UserServiceArgs(@JvmField val component: ComponentName) {
    @JvmField var processNameSuffix: String? = null
    @JvmField var daemon = true
}

private fun startServer(component: ComponentName, intent: Intent): IBinder? =
    (Class.forName(component.className).getDeclaredConstructor().newInstance() as Service).onBind(intent)

/** libsu's RootService.bind: starts the service "as root" and reports through the executor. */
object RootServices {
    @JvmStatic fun bind(intent: Intent, executor: Executor, connection: ServiceConnection) {
        val component = intent.component ?: throw IllegalArgumentException("The intent must be explicit")
        val key = BinderOwner(component, false)
        val binder = startServer(component, intent)
        if (binder == null) {
            executor.execute(DispatchRunnable(4, connection, key))
            return
        }
        executor.execute { connection.onServiceConnected(component, binder) }
    }
}

/** Shizuku.bindUserService: one server per service class; each bind hands its binder to every connection of it. */
object ShizukuServices {
    private val records = HashMap<ComponentName, android.util.Pair<ConnectionRecord, IBinder?>>()

    @JvmStatic fun bindUserService(args: UserServiceArgs, connection: ServiceConnection) {
        val server = records.getOrPut(args.component) {
            android.util.Pair(ConnectionRecord(args.component), startServer(args.component, Intent().setComponent(args.component)))
        }
        server.first.connections.add(connection)
        Handler(Looper.getMainLooper()).post(DispatchRunnable(6, server.first, server.second))
    }
}
