/*
 * Picks the app store backend at runtime by trying to load each market's class by reflection, then
 * builds that store's manager. createMarketManager drives the flow: findInstalledMarket returns
 * the first class name that loads and records currentMarket, instantiateAppStore builds the
 * AppStore with its no-argument constructor, and the store's manager class is built with the
 * application context and kept in instance. currentMarket and instance are shared companion state,
 * and instance must not be read before createMarketManager runs.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.MarketManager

enum class Market private constructor(val appStoreClassName: String, val marketName: String) {
    GOOGLE_PLAY(
        "kr.co.sysavan.pinkfongid.membership.Google",
        marketName = "googlemarket",
    ),


    AMAZON(
        "kr.co.sysavan.pinkfongid.membership.Amazon",
        marketName = "amazon"
    ),

    NOT_FOUND("NOT_FOUND!!", marketName = "NOT_FOUND!!");

    companion object {
        var currentMarket: Market = NOT_FOUND

        /**
         * Returns the first class name, in argument order, that loads, and makes its market the
         * current one; throws
         * ClassNotFoundException when none do.
         */
        private fun findInstalledMarket(vararg markets: Market): String {
            return markets
                .mapNotNull { type ->
                    val className = try {
                        Class.forName(type.appStoreClassName).name.also {
                            // Only the first market that loads is recorded, and a value set by an
                            // earlier call is kept on later calls.
                            if (Market.currentMarket == NOT_FOUND) Market.currentMarket = type
                        }
                    } catch (e: ClassNotFoundException) {
                        null
                    }
                    className
                }
                .also {
                    if (it.isEmpty()) throw ClassNotFoundException()
                }.first()

        }

        private fun instantiateAppStore(className: String): AppStore {
            return try {
                // Any failure here, such as a missing no-argument constructor or a class that is
                // not an AppStore, becomes an IllegalStateException.
                Class.forName(className).getConstructor().newInstance() as AppStore
            } catch (e: Exception) {
                throw IllegalStateException()
            }
        }

        private fun getAppStore(): AppStore {
            // Amazon is tried before Google Play, so when both classes are present Amazon is
            // chosen.
            return findInstalledMarket(AMAZON, GOOGLE_PLAY).let(::instantiateAppStore)
        }

        /**
         * The manager class needs a Context constructor; reading instance before this call throws.
         */
        fun createMarketManager(context: Context): MarketManager {
            return (getAppStore().marketManagerClass()
                .getConstructor(Context::class.java)
                .newInstance(context.applicationContext) as MarketManager)
                .also { instance = it }
        }

        lateinit var instance: MarketManager
    }
}
