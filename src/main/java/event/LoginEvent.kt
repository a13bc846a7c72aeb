package event

import com.solviria.mid.commonbiz.elk.event.biz.LoginMethod
import com.solviria.mid.commonbiz.elk.event.biz.LoginStage

/** A failed login, posted on the event bus for the reports. */
data class LoginEvent(val method: LoginMethod, val stage: LoginStage, val code: String, val message: String)
