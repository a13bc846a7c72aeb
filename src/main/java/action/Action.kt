package action

/** The call-back that the home rows take, the same as [callback.Action]. */
typealias Action<T> = callback.Action<T>
