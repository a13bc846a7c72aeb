package com.solviria.app.reader.widget.note

import com.solviria.app.core.base.viewmodel.BaseViewModel

/** The export success page's model: the page reads its state from the intent, so it holds none. */
class NoteViewModel : BaseViewModel()
