// Stand-in for the Readium navigator's configurable preferences contract (not served).
package settings

object PreferencesModel {
    /** A preferences value of a navigator, e.g. EpubPreferences. */
    interface Preferences<P : Preferences<P>>
}
