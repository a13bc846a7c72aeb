package preference

/** The search repository's name for the search preference provider. */
typealias PreferenceProvider = provider.SearchPreferenceProvider
