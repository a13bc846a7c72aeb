package com.solviria.app.data.model.domain.book

/** Data with a version that changes on every emission, so equal data still counts as new. */
data class VersionDataWrapper<T>(val data: T, val version: Long = 0)
