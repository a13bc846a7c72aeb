package readconfig

/** Colour of the native reader's header and footer text. */
object HeaderFooterSettings {
    @Volatile var textColor: Int = 0
}
