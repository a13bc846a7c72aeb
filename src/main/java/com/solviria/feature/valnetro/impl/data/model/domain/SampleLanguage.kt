package com.solviria.feature.valnetro.impl.data.model.domain

/** A language a voice sample can be recorded in: its tag (e.g. "en-US") and the name shown. */
data class SampleLanguage(val languageTag: String, val displayName: String)
