package nf

/** Profile page events on the event bus. */
interface ProfileEvent {
    fun reportPageShow()
    fun reportLoginEntry()
    fun reportSettingsEntry()
    fun reportShareApp()
}
