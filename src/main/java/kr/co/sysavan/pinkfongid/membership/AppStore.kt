package kr.co.sysavan.pinkfongid.membership

/**
 * A store the app can be installed from. Market finds the installed one by its class name and
 * makes its MarketManager, which needs a constructor taking a Context.
 */
interface AppStore {
    fun marketManagerClass(): Class<out MarketManager>
}
