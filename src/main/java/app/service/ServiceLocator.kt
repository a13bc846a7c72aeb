package app.service

import java.util.concurrent.ConcurrentHashMap

/**
 * 一个线程安全的服务定位器 (Service Locator)。
 *
 * 它封装了服务的获取和安全性检查，让调用方可以更专注于业务逻辑。
 * 通过 generic 泛型约束，可避免类型转换即可拿到实例类型
 *
 * 注意：此版本假定所有 T 都是非空类型。
 *
 */
object ServiceLocator {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    /**
     * 获取方法，T 的约束为 Any (非空)。
     * 调用时能保证返回值可直接使用，无需处理空值。
     * 如果服务未注册，将抛出 IllegalStateException。
     *
     * @param serviceClass 服务的 Class Token。
     * @return 服务的非空实例。
     * @throws IllegalStateException 如果服务未被注册。
     */
     fun <T : Any> get(serviceClass: Class<T>): T {
        // The map is keyed by Class, and register ties each stored instance to its key's type, so
        // a hit casts to T. A miss throws IllegalStateException.
        return services[serviceClass] as? T ?: error(
                "Service ${serviceClass.canonicalName} is not registered. " +
                        "Did you forget to register it in your Application class?"
            )
    }

    /**
     * 注册一个服务实现。
     *
     * @param serviceClass 服务的 Class Token (通常是接口)。
     * @param implementation 服务的具体实现。
     */
    fun <T : Any> register(serviceClass: Class<T>, implementation: T) {
        // Registering a class again replaces the earlier instance.
        services[serviceClass] = implementation
    }

    /** The locator itself, for callers that reach it as ServiceLocator.instance. */
    val instance: ServiceLocator get() = this

    inline fun <reified T : Any> get(): T = get(T::class.java)
}
