package sg

import com.solviria.app.core.network.ApiResponse

object ApiUtils {
    /** The payload of a successful response; a failed one (code other than 0) throws with its message. */
    fun <T> unwrap(response: ApiResponse<T>): T? {
        check(response.code == 0) { response.message ?: "code ${response.code}" }
        return response.data
    }
}
