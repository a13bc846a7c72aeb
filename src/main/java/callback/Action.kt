package callback

/** A call that yields a value, e.g. the current time. */
fun interface Action<T> {
    operator fun invoke(): T
}
