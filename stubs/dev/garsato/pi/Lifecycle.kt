// Stand-ins for androidx lifecycle, view model, saved state and navigation internals.
package dev.garsato.pi

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

open class ViewModel {
    private val closeables = HashMap<String, AutoCloseable>()

    fun addCloseable(key: String, closeable: AutoCloseable) {
        synchronized(closeables) { closeables.put(key, closeable) }?.close()
    }

    fun getCloseable(key: String): AutoCloseable? = synchronized(closeables) { closeables[key] }

    fun clear() {
        synchronized(closeables) { closeables.values.toList().also { closeables.clear() } }.forEach { it.close() }
        onCleared()
    }

    protected open fun onCleared() {}
}

enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

enum class LifecycleEvent(@JvmField val targetState: LifecycleState?) {
    ON_CREATE(LifecycleState.CREATED), ON_START(LifecycleState.STARTED), ON_RESUME(LifecycleState.RESUMED),
    ON_PAUSE(LifecycleState.STARTED), ON_STOP(LifecycleState.CREATED), ON_DESTROY(LifecycleState.DESTROYED), ON_ANY(null)
}

interface LifecycleOwnerHandle {
    fun getLifecycle(): LifecycleHandle
}

interface LifecycleObserverHandle {
    fun onStateChanged(source: LifecycleOwnerHandle?, event: LifecycleEvent)
}

/** A lifecycle registry: observers are moved step by step to the current state, as androidx does. */
open class LifecycleHandle(private val owner: LifecycleOwnerHandle? = null) {
    private var state = LifecycleState.INITIALIZED
    private val observers = LinkedHashMap<LifecycleObserverHandle, LifecycleState>()

    fun getCurrentState(): LifecycleState = state

    fun addObserver(observer: LifecycleObserverHandle) {
        if (observers.containsKey(observer)) return
        observers[observer] = if (state == LifecycleState.DESTROYED) LifecycleState.DESTROYED else LifecycleState.INITIALIZED
        sync()
    }

    fun removeObserver(observer: LifecycleObserverHandle) {
        observers.remove(observer)
    }

    fun handleLifecycleEvent(event: LifecycleEvent) {
        state = event.targetState ?: throw IllegalArgumentException("ON_ANY is not a state")
        sync()
    }

    private fun sync() {
        for (observer in observers.keys.toList()) {
            while (true) {
                val at = observers[observer] ?: break
                val event = when {
                    at < state -> when (at) {
                        LifecycleState.INITIALIZED -> LifecycleEvent.ON_CREATE
                        LifecycleState.CREATED -> LifecycleEvent.ON_START
                        else -> LifecycleEvent.ON_RESUME
                    }
                    at > state -> when (at) {
                        LifecycleState.RESUMED -> LifecycleEvent.ON_PAUSE
                        LifecycleState.STARTED -> LifecycleEvent.ON_STOP
                        else -> LifecycleEvent.ON_DESTROY
                    }
                    else -> break
                }
                observers[observer] = event.targetState!!
                observer.onStateChanged(owner, event)
            }
        }
    }
}

typealias LifecycleBlock = BinaryFunction

/** repeatOnLifecycle's observer: launches the block on the up-event, cancels it on the down-event, resumes the waiter on ON_DESTROY. */
class LifecycleStateObserver(
    private val upEvent: LifecycleEvent?,
    private val jobRef: ValueRef,
    private val scope: CoroutineScope,
    private val downEvent: LifecycleEvent?,
    private val waiter: CancellableTask,
    private val mutex: MutexState,
    private val block: LifecycleBlock
) : LifecycleObserverHandle {
    @Suppress("UNCHECKED_CAST")
    override fun onStateChanged(source: LifecycleOwnerHandle?, event: LifecycleEvent) {
        if (event == upEvent) {
            jobRef.element = scope.launch {
                mutex.mutex.withLock { coroutineScope { (block as suspend CoroutineScope.() -> Any?).invoke(this) } }
            }
            return
        }
        if (event == downEvent) {
            (jobRef.element as Job?)?.cancel()
            jobRef.element = null
        }
        if (event == LifecycleEvent.ON_DESTROY) waiter.resumeWith(Result.success(Unit))
    }
}

/** SavedStateRegistry: the keys of registered state providers, and whether a recreation is scheduled. */
class SavedRegistry {
    @JvmField val providers = LinkedHashSet<String>()
    @JvmField var recreateScheduled = false

    fun scheduleRecreate() {
        recreateScheduled = true
    }
}

/** SavedStateHandleController, kept among a view model's closeables. */
class SavedStateController(@JvmField val key: String) : AutoCloseable {
    @JvmField var isAttached = false
    private var registry: SavedRegistry? = null

    fun attachTo(lifecycle: LifecycleHandle, registry: SavedRegistry) {
        isAttached = true
        this.registry = registry
        registry.providers.add(key)
    }

    override fun close() {
        registry?.providers?.remove(key)
    }
}

/** Schedules the recreation once the lifecycle reaches STARTED. */
class RecreateObserver(private val lifecycle: LifecycleHandle, private val registry: SavedRegistry) : LifecycleObserverHandle {
    override fun onStateChanged(source: LifecycleOwnerHandle?, event: LifecycleEvent) {
        if (event == LifecycleEvent.ON_START) {
            lifecycle.removeObserver(this)
            registry.scheduleRecreate()
        }
    }
}

/** ViewModelStore: a view model put under a key replaces and clears the one before. */
class ViewModelStore {
    private val map = LinkedHashMap<String, ViewModel>()

    operator fun get(key: String): ViewModel? = map[key]

    fun put(key: String, viewModel: ViewModel) {
        map.put(key, viewModel)?.clear()
    }
}

interface ViewModelOwner {
    val viewModelStore: ViewModelStore
}

fun interface ModelFactory {
    fun create(modelClass: KClass<*>, extras: Map<String, Any?>): ViewModel
}

/** CreationExtras.Empty. */
object EmptyExtras {
    @JvmField val Instance: Map<String, Any?> = emptyMap()
}

/** SavedStateHandlesVM: the saved-state handles of one owner, by key. */
class HandleViewModel : ViewModel()

object HandleViewModelFactory {
    @JvmField val Instance = ModelFactory { _, _ -> HandleViewModel() }
}

/** ViewModelProvider: the stored view model when it has the class, else a new one from the factory, stored under the key. */
class ModelProvider(private val owner: ViewModelOwner, private val factory: ModelFactory, private val extras: Map<String, Any?>) {
    fun getViewModel(modelClass: KClass<*>, key: String): Any? {
        val stored = owner.viewModelStore[key]
        if (modelClass.isInstance(stored)) return stored
        return factory.create(modelClass, extras).also { owner.viewModelStore.put(key, it) }
    }
}

/** Navigator.Name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class NavigatorName(val value: String)

/** NavigatorProvider's cache of navigator names by class. */
object NavigatorNameCache {
    @JvmField val names = LinkedHashMap<Class<*>, String>()
}

/** Navigator, with its NavigatorState. */
open class EntryNavigator {
    private val state = NavigatorState()

    fun getNavigatorState(): NavigatorState = state
}

/** NavBackStackEntry. */
open class BackStackEntry

/** NavigatorState: the entries whose transitions are in progress (a StateFlow of a Set). */
class NavigatorState {
    @JvmField val transitions = TransitionsInProgress()

    fun markTransitionComplete(entry: BackStackEntry) {
        transitions.flow.value = transitions.flow.value - entry
    }
}

class TransitionsInProgress {
    @JvmField val flow = MutableStateFlow<Set<Any?>>(emptySet())
}

/** navigation-compose DialogNavigator. */
@NavigatorName("dialog")
class DialogEntryNavigator : EntryNavigator()

/** NavDestination, made for its navigator. */
open class NavDestination(navigator: EntryNavigator)

/** FloatingWindow marker. */
interface FloatingWindow

/** compose-ui DialogProperties with its defaults. */
class DialogProperties
