// Stand-in for the speech vendor SDK's speaking report (speech.SpeakInfo), which the chunk
// player's callback receives and the app ignores.
package speech

class SpeakInfo
