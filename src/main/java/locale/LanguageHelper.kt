package locale

/** The same helper as [language.LanguageHelper]. */
typealias LanguageHelper = language.LanguageHelper
