package gj

import dialog.TextValue
import lh.BookCover

/** What the profile page shows: avatar, name and id, membership, web link and the upgrade tip. */
data class ProfileState(
    val avatar: BookCover,
    val userName: TextValue,
    val isGuest: Boolean,
    val isLogin: Boolean,
    val isVipUser: Boolean,
    val readifyWebVersionUrl: TextValue,
    val isNeedShowUpgradeTip: Boolean,
    val upgradeVersionName: String?,
    val userId: TextValue = TextValue.Text(""),
)
