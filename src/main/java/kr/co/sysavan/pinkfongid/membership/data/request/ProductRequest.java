/*
 * Bundles the token, environment flag, application id, market name and language sent with a
 * product lookup. The full constructor requires the four object arguments to be non-null. The
 * short constructor fills the application id, market and language from MembershipConfig, the
 * current Market and the device locale at construction time, so later changes to those do not
 * alter an existing request. getEnvironment turns the isPreLive flag into its string form.
 */
package kr.co.sysavan.pinkfongid.membership.data.request;

import java.util.Locale;
import java.util.Objects;

import kr.co.sysavan.pinkfongid.membership.MembershipConfig;
import kr.co.sysavan.pinkfongid.membership.data.Market;
import kr.co.sysavan.pinkfongid.membership.data.Token;

public final class ProductRequest implements Request {
    private final Token token;
    private final boolean isPreLive;
    private final String applicationId;
    private final String market;
    private final String lang;

    public ProductRequest(Token token, boolean isPreLive, String applicationId, String market, String lang) {
        // These checks let hashCode call hashCode on each field directly, with no null handling.
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(applicationId, "applicationId");
        Objects.requireNonNull(market, "market");
        Objects.requireNonNull(lang, "lang");
        this.token = token;
        this.isPreLive = isPreLive;
        this.applicationId = applicationId;
        this.market = market;
        this.lang = lang;
    }

    /**
     * Each default is read when this constructor runs, so two requests built at different times
     * can differ in market or language.
     */
    public ProductRequest(Token token, boolean isPreLive) {
        this(token, isPreLive,
                MembershipConfig.Companion.getApplicationId(),
                Market.Companion.getCurrentMarket().getMarketName(),
                defaultLanguage());
    }

    // Language of the device's default locale, used when no language is given
    private static String defaultLanguage() {
        // Locale.getLanguage returns the lowercase language code, for example "ko" for a Korean
        // locale.
        return Locale.getDefault().getLanguage();
    }

    public final Token getToken() {
        return this.token;
    }

    public final boolean isPreLive() {
        return this.isPreLive;
    }

    public final String getApplicationId() {
        return this.applicationId;
    }

    public final String getMarket() {
        return this.market;
    }

    public final String getLang() {
        return this.lang;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductRequest)) return false;

        ProductRequest that = (ProductRequest) o;

        if (!Objects.equals(this.token, that.token)) return false;
        if (this.isPreLive != that.isPreLive) return false;
        if (!Objects.equals(this.applicationId, that.applicationId)) return false;
        if (!Objects.equals(this.market, that.market)) return false;
        if (!Objects.equals(this.lang, that.lang)) return false;

        return true;
    }

    /**
     * Example: isPreLive true gives "test" and false gives "live"; the flag is the only input.
     */
    public final String getEnvironment() {
        return this.isPreLive ? "test" : "live";
    }

    @Override
    public int hashCode() {
        int result = this.token.hashCode();
        // The boolean counts as 1 or 0 in the 31-based rolling hash, and the fields are mixed in
        // the same order that equals compares them.
        result = result * 31 + (this.isPreLive ? 1 : 0);
        result = result * 31 + this.applicationId.hashCode();
        result = result * 31 + this.market.hashCode();
        result = result * 31 + this.lang.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ProductRequest(token=" + this.token + ", isPreLive=" + this.isPreLive + ", applicationId=" + this.applicationId + ", market=" + this.market + ", lang=" + this.lang + ")";
    }
}
