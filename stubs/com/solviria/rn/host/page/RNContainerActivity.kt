// Stand-in for the React Native host module's container page: a plain activity that the app
// finishes once an RN flow reports back.
package com.solviria.rn.host.page

import android.app.Activity

class RNContainerActivity : Activity()
