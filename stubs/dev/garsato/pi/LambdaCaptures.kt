// Stands in for what TaskDispatcher's lambdas capture from Compose, savedstate, navigation, DataStore and Koin, and a few unidentified holders.
package dev.garsato.pi

import android.graphics.Shader
import android.os.Bundle
import kotlin.reflect.KClass

/** Compose ShaderBrush. */
class ShaderBrush(@JvmField val shader: Shader) : DrawBrush

/** Compose ShaderBrushSpan: the state of its size holds a Size. */
class ShaderBrushSpan(@JvmField val shaderBrush: DrawBrush, @JvmField val size: MutableState)

/** Compose geometry Size, packed as two floats. */
class Size(@JvmField val packedValue: Long) {
    companion object {
        @JvmStatic fun isEmpty(packed: Long): Boolean =
            Float.fromBits((packed ushr 32).toInt()) <= 0f || Float.fromBits(packed.toInt()) <= 0f
    }
}

/** Compose Saver.save. */
fun interface Saver {
    fun save(scope: SaveableHolder, value: Any): Any?
}

/** Compose SaveableHolder. */
class SaveableHolder(@JvmField val saver: Saver, @JvmField var value: Any?)

/** Compose Recomposer.State. */
enum class RecomposerState { ShutDown, ShuttingDown, Inactive, InactivePendingWork, Idle, PendingWork }

/** Koin Scope: get(class, qualifier) gives the instance declared for the class. */
class KoinScope {
    @JvmField val definitions = HashMap<KClass<*>, Any>()

    fun get(clazz: KClass<*>, qualifier: Any?): Any =
        definitions[clazz] ?: throw IllegalStateException("No definition found for type '${clazz.qualifiedName}'")
}

/** DataStore FileStorage: the active files, changed under their lock. */
object FileStorage {
    @JvmField val activeFilesLock = Any()
    @JvmField val activeFiles = LinkedHashSet<String>()
}

/** navigation NavBackStackEntry. */
class NavBackStackEntry(@JvmField val impl: NavBackStackEntryImpl)

/** navigation NavBackStackEntryImpl. */
class NavBackStackEntryImpl(@JvmField val entry: ViewModelOwner, @JvmField var savedStateAttached: Boolean, @JvmField val lifecycle: LifecycleHandle, @JvmField val defaultFactory: Lazy<ModelFactory>)

/** navigation SavedStateViewModel. */
class SavedStateViewModel(@JvmField val handle: Any?) : ViewModel()

/** SavedStateRegistry: performSave saves every provider's state under the components key. */
class SavedStateProviders {
    @JvmField val providers = LinkedHashMap<String, () -> Bundle>()

    fun performSave(out: Bundle) {
        val components = Bundle()
        for ((key, provider) in providers) components.putBundle(key, provider())
        if (!components.isEmpty) out.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components)
    }
}

/** SavedStateRegistryController. */
class SavedStateRegistryController {
    @JvmField val savedStateRegistry = SavedStateProviders()
}

/** androidx.core bundleOf. */
object BundleKt {
    @JvmStatic fun bundleOf(pairs: Array<Pair<String, Any?>>): Bundle = Bundle(pairs.size).apply {
        for ((key, value) in pairs) when (value) {
            null -> putString(key, null)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Bundle -> putBundle(key, value)
            else -> throw IllegalArgumentException("Illegal value type ${value.javaClass.canonicalName} for key \"$key\"")
        }
    }
}

/** SavedStateRegistryOwner. */
interface SavedStateRegistryOwner : LifecycleOwnerHandle

/** savedstate Recreator: it waits for ON_CREATE, then leaves the lifecycle. */
class Recreator(kind: Int, @JvmField val owner: Any?) : LifecycleObserverHandle {
    override fun onStateChanged(source: LifecycleOwnerHandle?, event: LifecycleEvent) {
        if (event != LifecycleEvent.ON_CREATE) throw AssertionError("Next event must be ON_CREATE")
        (owner as LifecycleOwnerHandle).getLifecycle().removeObserver(this)
    }
}

/** Unidentified: i a stored callback. */
class a61(@JvmField val i: Producer)

/** Unidentified; a what it holds. */
class ro2(@JvmField val a: Any?)

/** Unidentified; a its text. */
class va1(@JvmField val a: String)

/** Unidentified; a its value. */
class x50(@JvmField val a: Any?)

/** Unidentified constants. */
object je2 {
    @JvmField val d = Any()
    @JvmField val e = Any()
}

/** Unidentified source of a value. */
fun interface ie2 {
    fun a(): Any?
}

/** Unidentified type. */
open class mi1

/** Unidentified chain: a the next link, b() its value. */
class vu0(@JvmField val a: vu0?, private val value: Any?) {
    fun b(): Any? = value
}

/** Unidentified; c its value. */
class n52(@JvmField val c: Any?)
