// Stand-in for the speech vendor SDK's player choice (not in the first commit): which player
// plays the synthesized audio.
package com.zenvivo.customSynthesize.library.synthesize

enum class SpeakerEngine { EXO_PLAYER, AUDIO_TRACK }
