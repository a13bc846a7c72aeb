package tokenizer

/** Splits [D] into tokens of type [T]. */
fun interface Tokenizer<D, T> {
    fun tokenize(data: D): List<T>
}
