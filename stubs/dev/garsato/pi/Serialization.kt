// Stands in for kotlinx.serialization's descriptor internals (polymorphic descriptor, descriptor builder, hash).
package dev.garsato.pi

import kotlin.reflect.KClass

/** SerialDescriptor. */
interface SerialDescriptor {
    val serialName: String
    val elementNames: List<String>
}

/** SerialDescriptorImpl. */
class SerialDescriptorImpl(override val serialName: String, kind: Any?, override val elementNames: List<String>, @JvmField val typeParameterDescriptors: Array<SerialDescriptor>) : SerialDescriptor {
    override fun hashCode() = SerializationHelpers.hashCodeImpl(this, typeParameterDescriptors)
}

/** ContextDescriptor (withContext): the descriptor named after the class it serves. */
class ContextDescriptor(@JvmField val original: SerialDescriptor, @JvmField val kClass: KClass<*>) : SerialDescriptor by original {
    override val serialName = "${original.serialName}<${kClass.simpleName}>"
}

/** PolymorphicSerializer. */
class PolymorphicSerializer(@JvmField val baseClass: KClass<*>)

/** PolymorphicKind. */
class PolymorphicKind private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val OPEN = PolymorphicKind("OPEN")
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
object SerialDescriptorsKt {
    @JvmStatic fun buildSerialDescriptor(serialName: String, kind: Any?, typeParameters: Array<SerialDescriptor>, builder: (SerialDescriptorBuilder) -> Any?): SerialDescriptor {
        val elements = SerialDescriptorBuilder().also { builder(it) }
        return SerialDescriptorImpl(serialName, kind, elements.elementNames, typeParameters)
    }
}

/** R8's merged Function1 group of kotlinx.serialization; kind 20 is the polymorphic descriptor's elements. */
class SerializationLambdas(kind: Int, receiver: Any?) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? {
        (p as SerialDescriptorBuilder).element("type")
        p.element("value")
        return Unit
    }
}

/** R8-merged holder: hashCodeImpl; valueOf reads what a ro2 holds. */
object SerializationHelpers {
    @JvmStatic fun hashCodeImpl(descriptor: SerialDescriptor, typeParams: Array<SerialDescriptor>): Int {
        var result = descriptor.serialName.hashCode()
        result = 31 * result + typeParams.contentHashCode()
        return 31 * result + descriptor.elementNames.hashCode()
    }

    @JvmStatic fun valueOf(owner: ro2): Any? = owner.a
}
