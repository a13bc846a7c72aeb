package readconfig

/** Reader-wide tap-to-turn settings the native navigator sets. */
object ClickToPageSettings {
    @Volatile var supported: Boolean = false
    @Volatile var oneHandedMode: Boolean = false
}
