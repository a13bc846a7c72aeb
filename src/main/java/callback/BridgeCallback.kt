package callback

import response.BridgeResponse

/** Receives the one response a bridge method handler gives for a call. */
fun interface BridgeCallback {
    fun onResult(response: BridgeResponse)
}
