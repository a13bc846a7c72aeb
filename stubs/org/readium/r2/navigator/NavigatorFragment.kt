// Stand-in for the Readium toolkit's NavigatorFragment (not served): a Fragment showing a publication.
package org.readium.r2.navigator

import androidx.fragment.app.Fragment
import org.readium.r2.shared.publication.Publication

abstract class NavigatorFragment(val publication: Publication) : Fragment(), Navigator
