// Stands in for what TaskDispatcher's lambdas capture from Compose, savedstate, navigation, DataStore and Koin, and a few unidentified holders.
package dev.garsato.pi

import android.graphics.Shader
import android.os.Bundle
import kotlin.reflect.KClass

/** Compose ShaderBrush: c its shader. */
class il(@JvmField val c: Shader) : DrawBrush

/** Compose ShaderBrushSpan: e its brush, g the state of its size (an x62). */
class q42(@JvmField val e: DrawBrush, @JvmField val g: MutableState)

/** Compose geometry Size, packed as two floats; e = isEmpty. */
class x62(@JvmField val a: Long) {
    companion object {
        @JvmStatic fun e(packed: Long): Boolean =
            Float.fromBits((packed ushr 32).toInt()) <= 0f || Float.fromBits(packed.toInt()) <= 0f
    }
}

/** Compose Saver.save. */
fun interface tx1 {
    fun b(scope: ax1, value: Any): Any?
}

/** Compose SaveableHolder: e its saver, h its value. */
class ax1(@JvmField val e: tx1, @JvmField var h: Any?)

/** Compose Recomposer.State. */
enum class ur1 { ShutDown, ShuttingDown, Inactive, InactivePendingWork, Idle, PendingWork }

/** Koin Scope: a(class, qualifier) gives the instance declared for the class. */
class oy1 {
    @JvmField val definitions = HashMap<KClass<*>, Any>()

    fun a(clazz: KClass<*>, qualifier: Any?): Any =
        definitions[clazz] ?: throw IllegalStateException("No definition found for type '${clazz.qualifiedName}'")
}

/** DataStore FileStorage: d the active files, changed under e. */
object md0 {
    @JvmField val e = Any()
    @JvmField val d = LinkedHashSet<String>()
}

/** navigation NavBackStackEntry: l its state. */
class ca1(@JvmField val l: fa1)

/** NavBackStackEntryImpl: a the entry, i whether saved state is attached, j its lifecycle, m its view model factory. */
class fa1(@JvmField val a: ViewModelOwner, @JvmField var i: Boolean, @JvmField val j: LifecycleHandle, @JvmField val m: Lazy<ModelFactory>)

/** navigation SavedStateViewModel: b its handle. */
class ea1(@JvmField val b: Any?) : ViewModel()

/** SavedStateRegistry: g saves every provider's state under the components key. */
class SavedStateProviders {
    @JvmField val providers = LinkedHashMap<String, () -> Bundle>()

    fun g(out: Bundle) {
        val components = Bundle()
        for ((key, provider) in providers) components.putBundle(key, provider())
        if (!components.isEmpty) out.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components)
    }
}

/** SavedStateRegistryController: f its registry. */
class gx1 {
    @JvmField val f = SavedStateProviders()
}

/** kotlin Pair as bundleOf takes it. */
class fj1(@JvmField val a: String, @JvmField val b: Any?)

/** androidx.core bundleOf. */
object av0 {
    @JvmStatic fun l(pairs: Array<fj1>): Bundle = Bundle(pairs.size).apply {
        for (pair in pairs) when (val value = pair.b) {
            null -> putString(pair.a, null)
            is String -> putString(pair.a, value)
            is Int -> putInt(pair.a, value)
            is Long -> putLong(pair.a, value)
            is Boolean -> putBoolean(pair.a, value)
            is Bundle -> putBundle(pair.a, value)
            else -> throw IllegalArgumentException("Illegal value type ${value.javaClass.canonicalName} for key \"${pair.a}\"")
        }
    }
}

/** SavedStateRegistryOwner. */
interface qx1 : LifecycleOwnerHandle

/** savedstate Recreator: it waits for ON_CREATE, then leaves the lifecycle. */
class bs1(kind: Int, @JvmField val owner: Any?) : LifecycleObserverHandle {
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

/** R8-merged holder; w groups its three arguments. */
object e31 {
    @JvmStatic fun w(first: Any?, second: Any?, third: Any?): Any = Triple(first, second, third)
}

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
