package user

/** The signed-in reader's account as the reader screens ask about it: membership only. */
object UserManager {

    @Volatile
    private var vipInfo = VipInfo(isVip = false)

    fun getUserInfo(): UserInfo = UserInfo(vipInfo)

    /** Records the membership the account's entitlements grant; none until told. */
    fun updateVipInfo(isVip: Boolean) {
        vipInfo = VipInfo(isVip)
    }

    class UserInfo(private val vipInfo: VipInfo) {
        fun getVipInfo(): VipInfo = vipInfo
    }

    class VipInfo(private val isVip: Boolean) {
        fun isVip(): Boolean = isVip
    }
}
