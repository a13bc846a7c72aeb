package ao

/** The same helper as [language.LanguageHelper]. */
typealias LanguageHelper = language.LanguageHelper
