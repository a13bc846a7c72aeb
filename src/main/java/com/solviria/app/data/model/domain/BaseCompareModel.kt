package com.solviria.app.data.model.domain

/** An item that sorts by one long key when its other sort fields tie. */
interface BaseCompareModel {
    val compareValue: Long
}
