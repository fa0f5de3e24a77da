/*
 * Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves. It holds only
 * the members this plug-in calls, plus attach(), through which the host part (the example and the
 * tests) hands in the app context and the current activity. console writes to Logcat under the tag
 * "console".
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.util.Log

/** A JS array. */
open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg elements: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(elements)
    return array
}

/** A JS Map, filled in insertion order from [key, value] pairs. */
open class Map<K, V>() : LinkedHashMap<K, V>() {
    @Suppress("UNCHECKED_CAST")
    constructor(entries: UTSArray<UTSArray<Any?>>?) : this() {
        entries?.forEach { put(it[0] as K, it[1] as V) }
    }
}

/**
 * A JS object. Keys come from _uO pairs or set, and a subclass's own fields (as in
 * `object : UTSJSONObject() { var opened = true }`) are read by name as well.
 */
open class UTSJSONObject {
    private val props = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        props[key] = value
    }

    operator fun get(key: String): Any? {
        if (props.containsKey(key)) return props[key]
        return fields()[key]
    }

    private fun fields(): LinkedHashMap<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        var cls: Class<*>? = javaClass
        while (cls != null && cls != UTSJSONObject::class.java) {
            for (f in cls.declaredFields) {
                if (f.isSynthetic || f.name.contains('$') || java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                out.putIfAbsent(f.name, f.get(this))
            }
            cls = cls.superclass
        }
        return out
    }

    override fun toString(): String {
        val all = LinkedHashMap(props)
        fields().forEach { (k, v) -> all.putIfAbsent(k, v) }
        return all.entries.joinToString(", ", "{", "}") { (k, v) ->
            "\"" + k + "\": " + when (v) {
                is String -> "\"" + v + "\""
                is Function<*> -> "[Function]"
                else -> v.toString()
            }
        }
    }
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    for ((k, v) in pairs) obj[k] = v
    return obj
}

/** The host's view of the running app. */
object UTSAndroid {
    private var hostContext: Context? = null
    private var hostActivity: Activity? = null

    fun getAppContext(): Context? = hostContext

    fun getUniActivity(): Activity? = hostActivity

    /** Host side: what the app hands to the plug-in. */
    fun attach(appContext: Context?, activity: Activity?) {
        hostContext = appContext
        hostActivity = activity
    }
}

/** The JS console. */
object console {
    private const val TAG = "console"

    private fun text(args: Array<out Any?>): String = args.joinToString(" ")

    fun log(vararg args: Any?) {
        Log.i(TAG, text(args))
    }

    fun warn(vararg args: Any?) {
        Log.w(TAG, text(args))
    }

    fun error(vararg args: Any?) {
        Log.e(TAG, text(args))
    }
}

/** JS Number.prototype.toString(radix): whole numbers print without a fraction. */
fun Number.toString(radix: Int): String {
    val d = toDouble()
    if (d.isFinite() && d == Math.floor(d)) return java.lang.Long.toString(d.toLong(), radix)
    return d.toString()
}

/** JS comparison of two numbers of any kind. */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** The uni error that modules report through fail callbacks. */
open class UniError : Exception() {
    var errSubject: String = ""
    var errCode: Number = 0
    var errMsg: String = ""

    override val message: String
        get() = errMsg
}
