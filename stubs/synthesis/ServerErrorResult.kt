// Stand-in for the speech vendor SDK's server error report (synthesis.ServerErrorResult): the
// utterance the speech service failed on and the error it gave.
package synthesis

import com.zenvivo.customSynthesize.library.bean.Utterance

class ServerErrorResult(val utterance: Utterance?, val error: Error?) {
    class Error(val code: Int, val message: String?)
}
