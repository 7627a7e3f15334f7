// Stand-in for Cloud Firestore (not served): maps the app's model classes to stored maps and back as
// Firestore's bean mapper does. A property is named by its getter/setter (getX/isX/setX -> "x",
// leading capitals lowered) or by a public field; @Exclude on its getter, setter or field leaves it
// out; a null @ServerTimestamp property is stored as the time of the write.
package com.google.firebase.firestore

import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

/**
 * Maps model objects to stored maps and back by reflection; unlike Firestore's own mapper, which
 * refuses arrays in both directions, this one converts an array element by element into a List and
 * back.
 */
internal object BeanMapper {
    private class Property {
        var getter: Method? = null
        var setter: Method? = null
        var field: Field? = null
        var excluded = false
        var serverTimestamp = false

        fun mark(element: AnnotatedElement) {
            excluded = excluded || element.isAnnotationPresent(Exclude::class.java)
            serverTimestamp = serverTimestamp || element.isAnnotationPresent(ServerTimestamp::class.java)
        }
    }

    private val cache = HashMap<Class<*>, Map<String, Property>>()

    private fun name(s: String): String {
        val upper = s.takeWhile { it.isUpperCase() }.length
        return s.substring(0, upper).lowercase() + s.substring(upper)
    }

    @Synchronized
    private fun properties(c: Class<*>): Map<String, Property> = cache.getOrPut(c) {
        val props = LinkedHashMap<String, Property>()
        val fields = ArrayList<Field>()
        var k: Class<*>? = c
        while (k != null && k != Any::class.java) {
            for (m in k.declaredMethods) {
                if (Modifier.isStatic(m.modifiers) || m.isSynthetic || m.isBridge) continue
                val prefix = if (m.name.startsWith("get")) 3 else if (m.name.startsWith("is")) 2 else 0
                if (m.parameterCount == 0 && prefix > 0 && m.name.length > prefix && m.returnType != Void.TYPE && Modifier.isPublic(m.modifiers)) {
                    props.getOrPut(name(m.name.substring(prefix))) { Property() }.apply { if (getter == null) getter = m; mark(m) }
                } else if (m.parameterCount == 1 && m.name.startsWith("set") && m.name.length > 3) {
                    props.getOrPut(name(m.name.substring(3))) { Property() }.apply { if (setter == null) setter = m.also { it.isAccessible = true }; mark(m) }
                }
            }
            fields += k.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            k = k.superclass
        }
        for (f in fields) {
            val p = if (Modifier.isPublic(f.modifiers)) props.getOrPut(f.name) { Property() } else props[f.name] ?: continue
            if (p.field == null) p.field = f.also { it.isAccessible = true }
            p.mark(f)
        }
        props.filterValues { !it.excluded }
    }

    fun toMap(o: Any): Map<String, Any?> = properties(o.javaClass)
            .filterValues { it.getter != null || Modifier.isPublic(it.field?.modifiers ?: 0) }
            .mapValuesTo(LinkedHashMap()) { (_, p) ->
                val v = if (p.getter != null) p.getter!!.invoke(o) else p.field!!.get(o)
                MemoryStore.toStore(if (v == null && p.serverTimestamp) FieldValue.serverTimestamp() else v)
            }

    @Suppress("UNCHECKED_CAST")
    fun <T> toObject(data: Map<String, Any?>, clazz: Class<T>) = convert(data, clazz) as T

    private fun convert(v: Any?, type: Type): Any? {
        if (v == null) return null
        if (type is WildcardType) return convert(v, type.upperBounds[0])
        val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: Any::class.java
        fun arg(i: Int) = (type as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java
        return when {
            raw == Any::class.java -> MemoryStore.copy(v)
            // A Long outside the Int range wraps here (4294967297 becomes 1), where Firestore
            // throws a numeric out-of-range error.
            raw == Int::class.java || raw == Int::class.javaObjectType -> (v as Number).toInt()
            raw == Long::class.java || raw == Long::class.javaObjectType -> (v as Number).toLong()
            raw == Double::class.java || raw == Double::class.javaObjectType -> (v as Number).toDouble()
            raw == Float::class.java || raw == Float::class.javaObjectType -> (v as Number).toFloat()
            raw == Boolean::class.java -> v as Boolean
            raw == Date::class.java -> Date((v as Date).time)
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == v }
            raw.isInstance(v) && v !is Map<*, *> && v !is List<*> -> v
            Map::class.java.isAssignableFrom(raw) -> (v as Map<*, *>).entries.associateTo(LinkedHashMap()) { it.key.toString() to convert(it.value, arg(1)) }
            Collection::class.java.isAssignableFrom(raw) -> (v as List<*>).mapTo(ArrayList()) { convert(it, arg(0)) }
            raw.isArray -> (v as List<*>).let { list ->
                java.lang.reflect.Array.newInstance(raw.componentType, list.size).also { a ->
                    list.forEachIndexed { i, x -> java.lang.reflect.Array.set(a, i, convert(x, raw.componentType)) }
                }
            }
            else -> raw.getDeclaredConstructor().also { it.isAccessible = true }.newInstance().also { o ->
                val props = properties(raw)
                for ((key, x) in v as Map<*, *>) {
                    // A stored key with no matching property is skipped silently whether or not
                    // the class has @IgnoreExtraProperties; Firestore logs a warning for it unless
                    // that annotation is present.
                    val p = props[key] ?: continue
                    if (x == null) continue
                    val setter = p.setter
                    if (setter != null) setter.invoke(o, convert(x, setter.genericParameterTypes[0]))
                    else p.field?.set(o, convert(x, p.field!!.genericType))
                }
            }
        }
    }
}
