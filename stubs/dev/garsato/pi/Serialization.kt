// Stands in for kotlinx.serialization's descriptor internals (polymorphic descriptor, descriptor builder, hash).
package dev.garsato.pi

import kotlin.reflect.KClass

/** SerialDescriptor. */
interface z22 {
    val serialName: String
    val elementNames: List<String>
}

/** SerialDescriptorImpl: i its type-parameter descriptors. */
class b32(override val serialName: String, kind: Any?, override val elementNames: List<String>, @JvmField val i: Array<z22>) : z22 {
    override fun hashCode() = hm2.R(this, i)
}

/** ContextDescriptor (withContext): the descriptor named after the class it serves. */
class ix(@JvmField val a: z22, @JvmField val b: KClass<*>) : z22 by a {
    override val serialName = "${a.serialName}<${b.simpleName}>"
}

/** PolymorphicSerializer: a its base class. */
class fn1(@JvmField val a: KClass<*>)

/** PolymorphicKind; b = OPEN. */
class dn1 private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val b = dn1("OPEN")
    }
}

/** ClassSerialDescriptorBuilder: the elements a descriptor's builder adds. */
class SerialDescriptorBuilder {
    @JvmField val elementNames = ArrayList<String>()

    fun element(name: String) {
        elementNames.add(name)
    }
}

/** buildSerialDescriptor. */
object xe {
    @JvmStatic fun c(serialName: String, kind: Any?, typeParameters: Array<z22>, builder: (SerialDescriptorBuilder) -> Any?): z22 {
        val elements = SerialDescriptorBuilder().also { builder(it) }
        return b32(serialName, kind, elements.elementNames, typeParameters)
    }
}

/** R8's merged Function1 group of kotlinx.serialization; kind 20 is the polymorphic descriptor's elements. */
class s(kind: Int, receiver: Any?) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        (p as SerialDescriptorBuilder).element("type")
        p.element("value")
        return Unit
    }
}

/** R8-merged holder: R = hashCodeImpl; Q reads what a ro2 holds. */
object hm2 {
    @JvmStatic fun R(descriptor: z22, typeParams: Array<z22>): Int {
        var result = descriptor.serialName.hashCode()
        result = 31 * result + typeParams.contentHashCode()
        return 31 * result + descriptor.elementNames.hashCode()
    }

    @JvmStatic fun Q(owner: ro2): Any? = owner.a
}
