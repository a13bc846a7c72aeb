// Stand-in for the speech vendor SDK's synthesis result (speech.ResultBeanWithUtterance), which the
// chunk player's callback receives and the app ignores.
package speech

class ResultBeanWithUtterance
