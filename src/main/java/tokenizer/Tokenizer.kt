package tokenizer

/** Splits [D] into its tokens. */
fun interface Tokenizer<D, T> {
    fun tokenize(data: D): List<T>
}
