package com.solviria.app.reader.widget

import androidx.recyclerview.widget.RecyclerView
import app.reader.databinding.SensitiveBooksDialogBaseBinding

/** The restricted books' grid, as the sensitive check dialog names it. */
val SensitiveBooksDialogBaseBinding.rvSensitiveBooks: RecyclerView get() = recycler
