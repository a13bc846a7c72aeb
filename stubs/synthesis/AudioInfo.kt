// Stand-in for the speech vendor SDK's received-audio report (synthesis.AudioInfo): the utterance,
// whether all its audio has arrived, and its per-word timings (ms).
package synthesis

import com.zenvivo.customSynthesize.library.bean.Timestamp
import com.zenvivo.customSynthesize.library.bean.Utterance

data class AudioInfo(
    val utterance: Utterance?,
    val isComplete: Boolean,
    val singleWordTimestampArray: List<Timestamp>,
)
