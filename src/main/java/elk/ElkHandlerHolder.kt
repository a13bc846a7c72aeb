/*
 * Process-wide slot for the active ElkHandler. getHandler returns null until setHandler runs.
 */
package elk

object ElkHandlerHolder {

    @Volatile
    private var handler: ElkHandler? = null

    fun getHandler(): ElkHandler? = handler

    fun setHandler(handler: ElkHandler) {
        this.handler = handler
    }
}
