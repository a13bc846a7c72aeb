// Stand-in for the speech vendor SDK's value provider (provider.Action): a call giving a value
// each time it is asked.
package provider

typealias Action<T> = () -> T
