package dev.garsato.pi

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.ParcelFileDescriptor
import dev.garsato.pi.service.InstallService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope

@Suppress("UNCHECKED_CAST")
private suspend fun runTask(task: InstallTask, scope: CoroutineScope): Any? = (task as suspend CoroutineScope.() -> Any?).invoke(scope)

/** One PackageInstaller session being filled and committed; its status intents arrive through [deliver]. */
class InstallSession(
    @JvmField val service: InstallService,
    @JvmField val sessionId: Int,
    @JvmField val session: PackageInstaller.Session,
    @JvmField val archive: ParcelFileDescriptor
) {
    private val statuses = Channel<Intent>(Channel.UNLIMITED)

    fun deliver(status: Intent) {
        statuses.trySend(status)
    }

    suspend fun nextStatus(): Intent = statuses.receive()

    fun statusReceiver(): IntentSender = PendingIntent.getBroadcast(
        service, sessionId,
        Intent(InstallService.ACTION_STATUS).setPackage(service.getPackageName()).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    ).intentSender
}

/** The two steps of one session, run side by side: 1 writes the archive and commits, 2 waits for the final status. */
class SessionStep(
    private val session: InstallSession,
    private val request: InstallRequest,
    completion: Continuation<Any?>?,
    private val kind: Int
) : SuspendBlock(completion) {
    override suspend fun body(scope: CoroutineScope): Any? {
        if (kind == 1) {
            // A plain APK is written whole as base.apk; a bundle writes the chosen entries under their names.
            runTask(
                if (request.names.isEmpty()) InstallTask(session.archive, session.session, "base.apk", null, 4)
                else InstallTask(session.archive, request.names, session.session, null, 5),
                scope
            )
            return session.session.commit(session.statusReceiver())
        }
        while (true) {
            val status = session.nextStatus()
            when (status.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_SUCCESS -> return Unit
                PackageInstaller.STATUS_PENDING_USER_ACTION -> session.service.startActivity(
                    @Suppress("DEPRECATION") status.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                else -> throw IllegalStateException(status.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Installation failed")
            }
        }
    }

    override fun copy(completion: Continuation<Any?>) = SessionStep(session, request, completion, kind)
}

/** The install job (run on IO): a session for the request, its two steps, then dex optimization. */
class InstallSessionBlock(
    private val service: InstallService,
    private val request: InstallRequest,
    private val descriptor: ParcelFileDescriptor,
    completion: Continuation<Any?>?
) : SuspendBlock(completion) {
    override suspend fun body(scope: CoroutineScope): Any? {
        val installer = service.getPackageManager().packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(request.packageName)
        params.setSize(descriptor.statSize)
        val id = installer.createSession(params)
        val session = InstallSession(service, id, installer.openSession(id), descriptor)
        InstallService.sessions[id] = session
        val installed = try {
            coroutineScope { runTask(InstallTask(session, request, null, 3), this) }
        } finally {
            InstallService.sessions.remove(id)
            session.session.close()
        }
        // Only a successful install gets here; the package is then dex-optimized (label 1), whose answer is only logged.
        runTask(InstallTask(service, request.packageName, null, 1), scope)
        return installed
    }

    override fun copy(completion: Continuation<Any?>) = InstallSessionBlock(service, request, descriptor, completion)
}

/** The view model's start-up block (kind 5): reads the current user into userState. */
class InitialLoad(private val viewModel: InstallViewModel, completion: Continuation<Any?>?, private val kind: Int) : SuspendBlock(completion) {
    override suspend fun body(scope: CoroutineScope): Any? {
        viewModel.userState.value = viewModel.repository.currentUser()
        return Unit
    }

    override fun copy(completion: Continuation<Any?>) = InitialLoad(viewModel, completion, kind)
}
