package eventbus

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's event bus. [get] gives an event interface whose calls reach every subscriber of it
 * (none subscribed: the calls are dropped); [post] hands an event object to the listeners of its
 * class.
 */
object EventBus {
    private val subscribers = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Any>>()
    private val listeners = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<(Any) -> Unit>>()

    fun <T : Any> subscribe(type: Class<T>, subscriber: T) {
        subscribers.getOrPut(type) { CopyOnWriteArrayList() }.add(subscriber)
    }

    fun <T : Any> unsubscribe(type: Class<T>, subscriber: T) {
        subscribers[type]?.remove(subscriber)
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(type: Class<T>): T {
        // A class can't be proxied: its latest subscriber (a later app's, in one process) answers.
        subscribers[type]?.let { if (type.isInterface) it.singleOrNull() else it.lastOrNull() }?.let { return it as T }
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "EventBus(${type.simpleName})"
                else -> {
                    subscribers[type]?.forEach { method.invoke(it, *(args ?: emptyArray())) }
                    null
                }
            }
        } as T
    }

    fun <E : Any> listen(type: Class<E>, listener: (E) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.add(listener as (Any) -> Unit)
    }

    fun post(event: Any) {
        listeners[event.javaClass]?.forEach { it(event) }
    }
}
