package tracking

/** Search recommend page events on the event bus. */
interface SearchEvent {
    fun onShowBookSourceDialog()
    fun onConfirmBookSource(sourceCount: Int, captureCountEachSource: Int?)
    fun onClickBookSourceSetting()
    fun onClickSearchRecord()
    fun onDeleteSearchRecord()
}
