package event

/** A one-off event the reader's view model sends its screen. */
sealed interface ReaderUiEvent
