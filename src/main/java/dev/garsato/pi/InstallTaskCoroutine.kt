/*
 * Bundles five suspend blocks into one class whose kind, fixed by the constructor, picks the
 * branch invokeSuspend runs: kind 0 hands channel items to child coroutines, 1 runs an install
 * request read from an intent, 2 runs a block under a mutation lock, 3 ties a block to lifecycle
 * states, and any other value runs a recomposer. Callers go through invoke, which copies the
 * captures into a fresh instance with create and starts it with the unit value. Each instance
 * keeps its resume point in label and parks locals in the four slots across suspensions. Slot
 * meanings differ per kind, so a slot must be read back under the label that wrote it.
 */
package dev.garsato.pi

import android.content.Intent
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.util.Log
import android.view.View
import dev.garsato.pi.service.InstallService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Several suspend blocks sharing one class; [kind] selects the block that runs.
 */
class InstallTaskCoroutine : SuspendLambdaBase, BinaryFunction {
    /**
     * Resume point: 0 before the first run, then the number of the suspension the block is waiting
     * on; any value a branch does not expect makes it throw IllegalStateException.
     */
    var label: Int = 0
    /**
     * Set by create to the scope passed to invoke for kinds 0, 1 and 4; kinds 2 and 3 reuse it for
     * saved locals.
     */
    var firstSlot: Any? = null
    /**
     * Chosen once per constructor and passed on by create, so every instance made from this one
     * runs the same branch.
     */
    val kind: Int
    /**
     * The two captures are never reassigned after construction; each kind gives them its own type,
     * cast back in create and invokeSuspend.
     */
    val firstCapture: Any?
    val secondCapture: Any?
    var secondSlot: Any? = null
    /**
     * The second to fourth slots hold constructor arguments for kinds 0, 3 and 4 and locals saved
     * across a suspension, such as the channel iterator in kind 0 or the task, descriptor and
     * service in kind 1.
     */
    var thirdSlot: Any? = null
    var fourthSlot: Any? = null

    /**
     * Install block: keeps the intent, which may be null, and the service that opens the archive
     * and reports failures.
     */
    constructor(intent: Intent?, service: InstallService, completion: Resumable?) : super(2, completion) {
        kind = 1
        firstCapture = intent
        secondCapture = service
    }

    /**
     * Mutation block: the lock supplies the mutator slot and mutex; the block must also be a
     * SuspendLambdaBase, or the cast here throws ClassCastException.
     */
    constructor(lock: MutationLock?, block: SingleArgFunction?, completion: Resumable?) : super(2, completion) {
        kind = 2
        firstCapture = lock
        secondCapture = block as SuspendLambdaBase?
    }

    /**
     * Recomposer block: the scale ref, recomposer and owner go into slots rather than captures
     * because invokeSuspend reads them from there; only the observer and view are captures.
     */
    constructor(
        durationScaleRef: ValueRef?,
        recomposer: FrameRecomposer?,
        owner: LifecycleOwnerHandle?,
        observer: RecomposerLifecycleObserver?,
        view: View?,
        completion: Resumable?
    ) : super(2, completion) {
        kind = 4
        secondSlot = durationScaleRef
        thirdSlot = recomposer
        fourthSlot = owner
        firstCapture = observer
        secondCapture = view
    }

    /**
     * Shared by kinds 0 and 3: the first two arguments go to the third and fourth slots, the last
     * two to the captures.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        completion: Resumable?,
        kind: Int
    ) : super(2, completion) {
        this.kind = kind
        thirdSlot = first
        fourthSlot = second
        firstCapture = third
        secondCapture = fourth
    }

    /**
     * Casts the arguments to a scope and a continuation, which throws if a caller passes other
     * types, then creates a new instance and runs it from label 0; every kind takes the same
     * route, so this instance is never itself advanced.
     */
    override fun invoke(scopeValue: Any?, completionValue: Any?): Any? {
        val kind = this.kind
        val scope = scopeValue as CoroutineScope
        val completion = completionValue as Resumable
        return when (kind) {
            0 -> (create(completion, scope) as InstallTaskCoroutine).invokeSuspend(UnitValue.INSTANCE)
            1 -> (create(completion, scope) as InstallTaskCoroutine).invokeSuspend(UnitValue.INSTANCE)
            2 -> (create(completion, scope) as InstallTaskCoroutine).invokeSuspend(UnitValue.INSTANCE)
            3 -> (create(completion, scope) as InstallTaskCoroutine).invokeSuspend(UnitValue.INSTANCE)
            else -> (create(completion, scope) as InstallTaskCoroutine).invokeSuspend(UnitValue.INSTANCE)
        }
    }

    /**
     * Builds a fresh instance with this one's captures and the given continuation. The value, the
     * scope from invoke, goes to firstSlot for kinds 0, 1 and 4 and to fourthSlot for kind 2,
     * where the first run reads it; kind 3 drops it and uses its captured scope.
     */
    override fun create(completion: Resumable, value: Any?): Resumable {
        return when (kind) {
            0 -> {
                val block = InstallTaskCoroutine(
                    thirdSlot as EventChannel?,
                    fourthSlot as ItemHandler?,
                    firstCapture as SharedState?,
                    secondCapture as SharedState?,
                    completion,
                    0
                )
                block.firstSlot = value
                block
            }
            1 -> {
                val block = InstallTaskCoroutine(firstCapture as Intent?, secondCapture as InstallService, completion)
                block.firstSlot = value
                block
            }
            2 -> {
                val block = InstallTaskCoroutine(
                    firstCapture as MutationLock?,
                    secondCapture as SingleArgFunction?,
                    completion
                )
                // Kind 2 reads the scope from fourthSlot at label 0, then overwrites that slot
                // with the mutator entry.
                block.fourthSlot = value
                block
            }
            3 -> InstallTaskCoroutine(
                thirdSlot as LifecycleHandle?,
                fourthSlot as LifecycleState?,
                firstCapture as CoroutineScope?,
                secondCapture as LifecycleBlock?,
                completion,
                3
            )
            else -> {
                val block = InstallTaskCoroutine(
                    secondSlot as ValueRef?,
                    thirdSlot as FrameRecomposer?,
                    fourthSlot as LifecycleOwnerHandle?,
                    firstCapture as RecomposerLifecycleObserver?,
                    secondCapture as View?,
                    completion
                )
                block.firstSlot = value
                block
            }
        }
    }

    /**
     * Runs the selected block up to its next suspension and returns the suspension marker then, or
     * the block's result when it finishes. A resuming continuation passes the awaited value or
     * failure as result, and label picks where to carry on. The suppression covers the pre-34
     * getParcelableExtra call in kind 1.
     */
    @Suppress("DEPRECATION")
    override fun invokeSuspend(result: Any?): Any? {
        val kind = this.kind
        var done: Any? = UnitValue.INSTANCE
        val captured2 = this.secondCapture
        val suspended = CoroutineMarkers.COROUTINE_SUSPENDED
        val captured1 = this.firstCapture
        return when (kind) {
            // takes items off the channel, skipping ahead to the newest queued one,
            // and handles each in its own child coroutine
            0 -> {
                // Kind 0 keeps the channel in thirdSlot and the handler in fourthSlot for its
                // whole life; the iterator and scope move to the first two slots whenever hasNext
                // suspends.
                val channel: ReceivingChannel = this.thirdSlot as EventChannel
                val label = this.label
                val iterator: ChannelCursor
                val scope: CoroutineScope
                var hasNext: Any? = null
                var resumed: Boolean
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    iterator = this.secondSlot as ChannelCursor
                    scope = this.firstSlot as CoroutineScope
                    ResultSupport.throwOnFailure(result)
                    // On resume the result is the value hasNext produced, so the loop continues as
                    // if hasNext had returned it directly.
                    hasNext = result
                    resumed = true
                } else {
                    ResultSupport.throwOnFailure(result)
                    scope = this.firstSlot as CoroutineScope
                    iterator = channel.iterator()
                    resumed = false
                }
                while (true) {
                    if (resumed) {
                        if (hasNext as Boolean) {
                            val next = iterator.next()
                            // Example: with A, B and C queued, next gives A and tryReceive gives
                            // B, so B is launched and A is dropped; the next pass gets C with
                            // nothing behind it, so C itself is launched. Items overtaken by a
                            // newer one in the queue are skipped.
                            val latest = ChannelResultValue.getOrNull(channel.tryReceive())
                            val item = latest ?: next
                            // Each item runs in a child of the scope, so this loop does not wait
                            // for a handler to finish before taking the next item.
                            Coroutines.launch(
                                scope,
                                null,
                                ItemTaskBlock(item, this.fourthSlot as ItemHandler?, captured1 as SharedState?, captured2 as SharedState?, null, 1),
                                3
                            )
                            resumed = false
                            continue
                        }
                    } else {
                        this.firstSlot = scope
                        this.secondSlot = iterator
                        this.label = 1
                        // hasNext either answers at once or suspends with this continuation; in
                        // the latter case the saved scope and iterator let the label 1 path
                        // rebuild the loop.
                        hasNext = iterator.hasNext(this)
                        if (hasNext !== suspended) {
                            resumed = true
                            continue
                        }
                        done = suspended
                    }
                    // Reached when hasNext yields false, ending the block with unit, or after
                    // suspending, where done holds the marker.
                    return done
                }
            }
            // reads the install task from the intent and runs it, closing the
            // archive descriptor and dropping the task from the pending list afterwards
            1 -> {
                // Kind 1 restores service, descriptor and task from the slots at label 1 because
                // they were computed before the install suspended.
                var service = captured2 as InstallService
                val label = this.label
                val task: InstallRequest
                val descriptor: ParcelFileDescriptor
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    service = this.fourthSlot as InstallService
                    descriptor = this.thirdSlot as ParcelFileDescriptor
                    task = this.secondSlot as InstallRequest
                } else {
                    ResultSupport.throwOnFailure(result)
                    // A missing intent or task ends the block with unit before any descriptor is
                    // opened, so nothing needs closing or removing.
                    val intent = captured1 as Intent? ?: return done
                    val pendingTasks = InstallService.pendingTasks
                    var extra: Any?
                    if (Build.VERSION.SDK_INT >= 34) {
                        extra = IntentExtras.getTask(intent)
                    } else {
                        val taskClass = InstallRequest::class.java
                        extra = intent.getParcelableExtra<Parcelable>(IntentExtras.TASK)
                        if (!taskClass.isInstance(extra)) {
                            extra = null
                        }
                    }
                    task = extra as InstallRequest? ?: return done
                    // The descriptor opened here is owned by this block and closed on both the
                    // normal and the throwing path below.
                    descriptor = (service.archiveOpener.getValue() as ArchiveOpener).openDescriptor(task.archive)
                }
                try {
                    // The inner try turns any throwable from the install block, including one
                    // delivered on resume, into a failure value, so an install failure is logged
                    // and reported rather than rethrown.
                    val outcome: Any? = try {
                        if (label == 0) {
                            this.firstSlot = null
                            this.secondSlot = task
                            this.thirdSlot = descriptor
                            this.fourthSlot = service
                            this.label = 1
                            val defaultDispatcher = DispatcherDefaults.defaultDispatcher
                            // The install session runs on the IO dispatcher; task, descriptor and
                            // service are saved first so the label 1 path can finish cleanup after
                            // it resumes.
                            val installed = Coroutines.withContext(
                                IoDispatcher.INSTANCE,
                                InstallSessionBlock(service, task, descriptor, null),
                                this
                            )
                            if ((if (installed !== suspended) done else installed) === suspended) {
                                return suspended
                            }
                        } else {
                            ResultSupport.throwOnFailure(result)
                        }
                        done
                    } catch (e: Throwable) {
                        ResultSupport.createFailure(e)
                    }
                    val failure = ResultSupport.exceptionOrNull(outcome)
                    if (failure != null) {
                        Log.e(service.logger.tag, stackTraceString(failure))
                        // The archive's hash code serves as the notification id, so failures of
                        // the same archive share one id.
                        InstallService.notifyFailure(service, task.archive.hashCode(), task.info.title(), task.info.summary())
                    }
                } catch (e: Throwable) {
                    // Anything thrown while logging or notifying still closes the descriptor, with
                    // the throwable passed along, and then propagates without the task being
                    // removed from the pending list.
                    try {
                        throw e
                    } finally {
                        CloseableSupport.closeFinally(descriptor, e)
                    }
                }
                CloseableSupport.closeFinally(descriptor, null)
                // Removal runs only after the descriptor closed normally, whether or not the
                // install itself failed.
                InstallService.pendingTasks.remove(task.archive)
                done
            }
            // runs the block while holding the mutation lock, interrupting the
            // mutation that was running before
            2 -> {
                val lock: MutationLock
                val mutex: SuspendMutex
                val entry: MutatorEntry
                var block: Any? = null
                val label = this.label
                if (label == 0) {
                    ResultSupport.throwOnFailure(result)
                    val scope = this.fourthSlot as CoroutineScope
                    // The scope must carry a Job, or the non-null assertion throws; the entry
                    // wraps it so a later mutator can cancel this one.
                    val element = scope.getCoroutineContext().get(ContextKeys.Job)!!
                    entry = MutatorEntry(element)
                    lock = captured1 as MutationLock
                    val current = lock.currentMutator
                    // Claim loop: swaps the entry into the lock's mutator slot with
                    // compare-and-set, retrying with a fresh read when another mutator changed it
                    // in between; on success the previous holder's job, if any, is cancelled, so a
                    // running mutation is interrupted by the new one.
                    claim@ while (true) {
                        val previous = current.get() as MutatorEntry?
                        if (previous != null) {
                            val priority = MutationPriority.Default
                            if (priority.compareTo(priority) < 0) {
                                throw CancellationException("Current mutation had a higher priority")
                            }
                        }
                        do {
                            if (current.compareAndSet(previous, entry)) {
                                if (previous != null) {
                                    previous.job.cancel(TaggedCancellationException(2, "Mutation interrupted"))
                                }
                                break@claim
                            }
                        } while (current.get() === previous)
                    }
                    // The mutex is taken only after the slot is claimed and the previous job
                    // cancelled, so the new block waits for the interrupted one to release the
                    // mutex rather than running beside it.
                    val lockMutex = lock.mutex
                    mutex = lockMutex
                    block = captured2 as SuspendLambdaBase
                    this.fourthSlot = entry
                    this.secondSlot = mutex
                    this.firstSlot = block
                    this.thirdSlot = lock
                    this.label = 1
                    // Entry, mutex, block and lock are saved before lock may suspend so the label
                    // 1 path can restore them.
                    if (lockMutex.lock(this) === suspended) {
                        return suspended
                    }
                } else if (label == 1) {
                    lock = this.thirdSlot as MutationLock
                    val pending = this.firstSlot as SingleArgFunction
                    mutex = this.secondSlot as SuspendMutex
                    entry = this.fourthSlot as MutatorEntry
                    ResultSupport.throwOnFailure(result)
                    block = pending
                } else if (label == 2) {
                    // At label 2 the lock comes from firstSlot, not thirdSlot. The first run moves it
                    // there before the block runs.
                    lock = this.firstSlot as MutationLock
                    mutex = this.secondSlot as SuspendMutex
                    entry = this.fourthSlot as MutatorEntry
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The block runs with this instance as its continuation, so if it suspends, its
                // result arrives as result at label 2.
                val value: Any? = try {
                    if (label == 2) {
                        ResultSupport.throwOnFailure(result)
                        result
                    } else {
                        this.fourthSlot = entry
                        this.secondSlot = mutex
                        this.firstSlot = lock
                        this.thirdSlot = null
                        this.label = 2
                        val invoked = (block as SingleArgFunction).invoke(this)
                        if (invoked === suspended) {
                            return suspended
                        }
                        invoked
                    }
                } catch (e: Throwable) {
                    // On failure the mutator slot is cleared first and the mutex unlocked in the
                    // outer catch, so both are released before the throwable propagates.
                    try {
                        val current = lock.currentMutator
                        // release the slot unless another mutator has taken it over
                        while (!current.compareAndSet(entry, null) && current.get() === entry) {
                        }
                        throw e
                    } catch (e2: Throwable) {
                        (mutex as MutexState).unlock(null)
                        throw e2
                    }
                }
                // Normal exit releases the slot the same way: it is cleared only while it still
                // holds this entry, and a newer mutator's entry is left in place.
                try {
                    val current = lock.currentMutator
                    do {
                        if (current.compareAndSet(entry, null)) {
                            break
                        }
                        val holder = current.get()
                    } while (holder === entry)
                } catch (e: Throwable) {
                    (mutex as MutexState).unlock(null)
                    throw e
                }
                (mutex as MutexState).unlock(null)
                // The block's value becomes this coroutine's result after the mutex is released.
                value
            }
            // starts the block each time the lifecycle reaches the target state
            // and waits until the lifecycle is destroyed
            3 -> {
                // Kind 3 takes the lifecycle from thirdSlot and the target state from fourthSlot;
                // the two refs are shared with the observer and saved in the first two slots
                // across the wait.
                val lifecycle = this.thirdSlot as LifecycleHandle
                val label = this.label
                val observerRef: ValueRef
                val jobRef: ValueRef
                if (label == 0) {
                    ResultSupport.throwOnFailure(result)
                    // An already destroyed lifecycle ends the block at once without adding an
                    // observer.
                    if (lifecycle.getCurrentState() == LifecycleState.DESTROYED) {
                        return done
                    }
                    jobRef = ValueRef()
                    observerRef = ValueRef()
                } else {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    observerRef = this.firstSlot as ValueRef
                    jobRef = this.secondSlot as ValueRef
                }
                try {
                    if (label == 0) {
                        val state = this.fourthSlot as LifecycleState
                        val scope = captured1 as CoroutineScope
                        val block = captured2 as LifecycleBlock
                        this.secondSlot = jobRef
                        this.firstSlot = observerRef
                        this.label = 1
                        // The waiter suspends this block until something resumes it; it is handed
                        // to the observer, so the wait can end from the observer's side, and
                        // cancelling this coroutine cancels the wait.
                        val waiter = CancellableTask(1, Intercepts.intercepted(this))
                        waiter.initCancellability()
                        // the event that enters the target state and the one that leaves it
                        val upEvent = when (state.ordinal) {
                            // Example: a state with ordinal 3 pairs ON_START with ON_STOP;
                            // ordinals other than 2, 3 and 4 give null for both events.
                            2 -> LifecycleEvent.ON_CREATE
                            3 -> LifecycleEvent.ON_START
                            4 -> LifecycleEvent.ON_RESUME
                            else -> null
                        }
                        val downEvent = when (state.ordinal) {
                            2 -> LifecycleEvent.ON_DESTROY
                            3 -> LifecycleEvent.ON_STOP
                            4 -> LifecycleEvent.ON_PAUSE
                            else -> null
                        }
                        // A fresh MutexState for each run is given to the observer together with
                        // the scope, the block and both refs.
                        val mutex = MutexState()
                        val observer = LifecycleStateObserver(upEvent, jobRef, scope, downEvent, waiter, mutex, block)
                        observerRef.element = observer
                        // The observer is stored in observerRef before registration, so cleanup
                        // can remove it even if the wait fails right after.
                        lifecycle.addObserver(observer)
                        val outcome = waiter.getResult()
                        if (outcome === suspended) {
                            return suspended
                        }
                    } else {
                        ResultSupport.throwOnFailure(result)
                    }
                } catch (e: Throwable) {
                    // On failure, including cancellation of the wait, any job held in jobRef is
                    // cancelled and the observer removed before rethrowing.
                    val job = jobRef.element as Job?
                    if (job != null) {
                        job.cancel(null)
                    }
                    val observer = observerRef.element as LifecycleObserverHandle?
                    if (observer != null) {
                        lifecycle.removeObserver(observer)
                    }
                    throw e
                }
                // Normal completion performs the same cleanup, so neither the job in jobRef nor
                // the observer stays active after this block ends.
                val job = jobRef.element as Job?
                if (job != null) {
                    job.cancel(null)
                }
                val observer = observerRef.element as LifecycleObserverHandle?
                if (observer != null) {
                    lifecycle.removeObserver(observer)
                }
                done
            }
            // runs the recomposer while following the system animation scale,
            // then stops following it and detaches from the lifecycle
            else -> {
                // The last kind reads the scope from firstSlot, the scale ref from secondSlot, the
                // recomposer from thirdSlot and the owner from fourthSlot; firstSlot is then
                // reused for the scale job.
                val observer = captured1 as RecomposerLifecycleObserver
                val owner = this.fourthSlot as LifecycleOwnerHandle
                val label = this.label
                var scaleJob: Job?
                if (label == 0) {
                    ResultSupport.throwOnFailure(result)
                    scaleJob = null
                } else {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    scaleJob = this.firstSlot as Job?
                }
                try {
                    if (label == 0) {
                        val scope = this.firstSlot as CoroutineScope
                        val durationScale = (this.secondSlot as ValueRef).element as DurationScale?
                        if (durationScale != null) {
                            // The current scale is written before the collector starts, so the
                            // scale state holds the flow's present value even before collection
                            // begins.
                            val scaleFlow = AnimationScales.scaleFlowFor((captured2 as View).context.applicationContext)
                            val floatValue = (scaleFlow.getValue() as Number).toFloat()
                            durationScale.scaleState.setFloatValue(floatValue)
                            scaleJob = Coroutines.launch(scope, null, ScaleCollectorBlock(scaleFlow, durationScale, null, 12), 3)
                        } else {
                            scaleJob = null
                        }
                        val recomposer = this.thirdSlot as FrameRecomposer
                        // The scale job is saved before the recomposer run suspends so the label 1
                        // path can cancel it.
                        this.firstSlot = scaleJob
                        this.label = 1
                        val loop = RecomposeLoopBlock(recomposer, null)
                        // The frame clock comes from this coroutine's own context, which must be
                        // non-null or the assertion throws.
                        val context = this.contextValue!!
                        val frameClock = FrameClocks.frameClockOf(context)
                        var outcome = Coroutines.withContext(
                            recomposer.effectContext,
                            RecompositionRunnerBlock(recomposer, loop, frameClock, null),
                            this
                        )
                        if (outcome !== suspended) {
                            outcome = done
                        }
                        if ((if (outcome !== suspended) done else outcome) === suspended) {
                            return suspended
                        }
                    } else {
                        ResultSupport.throwOnFailure(result)
                    }
                } catch (e: Throwable) {
                    // Whether the recomposer run ends normally or by throwing, the scale collector
                    // is cancelled and the observer removed from the owner's lifecycle.
                    if (scaleJob != null) {
                        scaleJob.cancel(null)
                    }
                    owner.getLifecycle().removeObserver(observer)
                    throw e
                }
                if (scaleJob != null) {
                    scaleJob.cancel(null)
                }
                owner.getLifecycle().removeObserver(observer)
                done
            }
        }
    }
}
