/*
 * Models a purchasable item's details in two closed variants, Google and Amazon, each exposing sku
 * and price through the abstract getters and each giving value equality, hashing and a readable
 * toString over its own fields. Google has only final fields and is filled either by the full
 * constructor or by a no-argument one that puts empty strings, nulls and -1 amounts in place. Each
 * variant nests a SubscriptionPeriod enum whose getLabel builds a display label from the localized
 * month or year string fetched through ViewExtensionsKt.getString, adding the count digit only
 * when the language is "ko".
 */
package kr.co.sysavan.pinkfongid.membership.data;

import android.content.Context;

import java.util.Objects;

import kr.co.sysavan.pinkfongid.membership.MembershipResources.DialogStrings;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;

public abstract class SkuDetail {
	/**
	 * Private, so only classes nested inside SkuDetail can call it and extend SkuDetail; code
	 * elsewhere can only use the Google and Amazon variants.
	 */
	private SkuDetail() {}

	public abstract String getSku();
	public abstract String getPrice();

	public static final class Google extends SkuDetail {
		private final String description;
		private final String freeTrialPeriod;
		private final String iconUrl;
		private final String introductoryPrice;
		private final long introductoryPriceAmountMicros;
		private final int introductoryPriceCycles;
		private final String introductoryPricePeriod;
		private final String originalJson;
		private final String originalPrice;
		private final long originalPriceAmountMicros;
		private final String price;
		private final long priceAmountMicros;
		private final String priceCurrencyCode;

		private final String sku;
		private final String subscriptionPeriod;
		private final String title;
		private final String type;


		/**
		 * Each constant's name matches a period string such as "P3M", and its getLabel returns
		 * display text; for "ko" the count is prefixed, so P3M gives "3" followed by the month
		 * string, while any other language gets the month string alone.
		 */
		public enum SubscriptionPeriod {
			P1W {
				@Override
				public String getLabel(Context context, String language) {
					// P1W yields an empty label whatever the language, so a caller displaying it
					// shows no text.
					return "";
				}
			},
			P1M {
				@Override
				public String getLabel(Context context, String language) {
					return ViewExtensionsKt.getString(context, DialogStrings.month);
				}
			},
			P2M {
				@Override
				public String getLabel(Context context, String language) {
					boolean isKo = language.equals("ko");
					return (isKo ? "2" : "") + ViewExtensionsKt.getString(context, DialogStrings.month);
				}
			},
			P3M {
				@Override
				public String getLabel(Context context, String language) {
					boolean isKo = language.equals("ko");
					return (isKo ? "3" : "") + ViewExtensionsKt.getString(context, DialogStrings.month);
				}
			},
			P6M {
				@Override
				public String getLabel(Context context, String language) {
					boolean isKo = language.equals("ko");
					return (isKo ? "6" : "") + ViewExtensionsKt.getString(context, DialogStrings.month);
				}
			},
			P1Y {
				@Override
				public String getLabel(Context context, String language) {
					boolean isKo = language.equals("ko");
					return (isKo ? "1" : "") + ViewExtensionsKt.getString(context, DialogStrings.year);
				}
			};

			/**
			 * P1W and P1M ignore language and accept null; P2M through P1Y call language.equals
			 * and throw NullPointerException when language is null.
			 */
			abstract public String getLabel(Context context, String language);
		}


		/**
		 * Stores every argument as given with no null checks; hashCode later requires description,
		 * originalJson, originalPrice, price, priceCurrencyCode, sku, title and type to be
		 * non-null, while the other five strings may be null.
		 */
		public Google(final String description,
			final String freeTrialPeriod,
			final String iconUrl,
			final String introductoryPrice,
			final long introductoryPriceAmountMicros,
			final int introductoryPriceCycles,
			final String introductoryPricePeriod,
			final String originalJson,
			final String originalPrice,
			final long originalPriceAmountMicros,
			final String price,
			final long priceAmountMicros,
			final String priceCurrencyCode,
			final String sku,
			final String subscriptionPeriod,
			final String title,
			final String type) {
			super();
			this.description = description;
			this.freeTrialPeriod = freeTrialPeriod;
			this.iconUrl = iconUrl;
			this.introductoryPrice = introductoryPrice;
			this.introductoryPriceAmountMicros = introductoryPriceAmountMicros;
			this.introductoryPriceCycles = introductoryPriceCycles;
			this.introductoryPricePeriod = introductoryPricePeriod;
			this.originalJson = originalJson;
			this.originalPrice = originalPrice;
			this.originalPriceAmountMicros = originalPriceAmountMicros;
			this.price = price;
			this.priceAmountMicros = priceAmountMicros;
			this.priceCurrencyCode = priceCurrencyCode;
			this.sku = sku;
			this.subscriptionPeriod = subscriptionPeriod;
			this.title = title;
			this.type = type;
		}

		/**
		 * Fills the eight strings that hashCode dereferences with "", the five optional strings
		 * with null, originalPriceAmountMicros and priceAmountMicros with -1, and the introductory
		 * amount and cycles with 0, so equals, hashCode and toString all work on it.
		 */
		public Google() {
			this("",
				null,
				null,
				null,
				0,
				0,
				null,
				"",
				"",
				-1,
				"",
				-1,
				"",
				"",
				null,
				"",
				"");
		}

		/**
		 * Returns the raw string given to the constructor, null for a no-argument instance; it is
		 * not converted to the SubscriptionPeriod enum here.
		 */
		public final String getSubscriptionPeriod() {
			return subscriptionPeriod;
		}

		@Override
		public String getSku() {
			return sku;
		}

		@Override
		public String getPrice() {
			return price;
		}

		/**
		 * -1 on an instance built by the no-argument constructor.
		 */
		public final long getPriceAmountMicros() {
			return priceAmountMicros;
		}

		public String getType() {
			return type;
		}

		/**
		 * Compares all seventeen fields. Objects.equals treats two nulls as equal, so equals
		 * itself never throws on null fields.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}

			// instanceof is false for null and for an Amazon, so a Google never equals an Amazon
			// even with the same sku, price and type; fields are then compared in declaration
			// order and the first mismatch returns false.
			if (other instanceof Google) {
				Google that = (SkuDetail.Google)other;
				if (!Objects.equals(this.description, that.description)) {
					return false;
				} else if (!Objects.equals(this.freeTrialPeriod, that.freeTrialPeriod)) {
					return false;
				} else if (!Objects.equals(this.iconUrl, that.iconUrl)) {
					return false;
				} else if (!Objects.equals(this.introductoryPrice, that.introductoryPrice)) {
					return false;
				} else if (this.introductoryPriceAmountMicros != that.introductoryPriceAmountMicros) {
					return false;
				} else if (this.introductoryPriceCycles != that.introductoryPriceCycles) {
					return false;
				} else if (!Objects.equals(this.introductoryPricePeriod, that.introductoryPricePeriod)) {
					return false;
				} else if (!Objects.equals(this.originalJson, that.originalJson)) {
					return false;
				} else if (!Objects.equals(this.originalPrice, that.originalPrice)) {
					return false;
				} else if (this.originalPriceAmountMicros != that.originalPriceAmountMicros) {
					return false;
				} else if (!Objects.equals(this.getPrice(), that.getPrice())) {
					return false;
				} else if (this.priceAmountMicros != that.priceAmountMicros) {
					return false;
				} else if (!Objects.equals(this.priceCurrencyCode, that.priceCurrencyCode)) {
					return false;
				} else if (!Objects.equals(this.getSku(), that.getSku())) {
					return false;
				} else if (!Objects.equals(this.subscriptionPeriod, that.subscriptionPeriod)) {
					return false;
				} else if (!Objects.equals(this.title, that.title)) {
					return false;
				} else if (!Objects.equals(this.getType(), that.getType())) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}

		/**
		 * Hashes the same seventeen fields equals compares, so equal instances hash alike; only
		 * the five optional strings are null-guarded and add 0 when null, so a null in any other
		 * string field throws NullPointerException here.
		 */
		@Override
		public int hashCode() {
			// @formatter:off
			int result = description.hashCode();
			// Multiplying by 31 before each addition makes the result depend on field order, so
			// moving a value from one field to another usually changes the hash.
			result = result * 31 + (freeTrialPeriod != null ? freeTrialPeriod.hashCode() : 0);
			result = result * 31 + (iconUrl != null ? iconUrl.hashCode() : 0);
			result = result * 31 + (introductoryPrice != null ? introductoryPrice.hashCode() : 0);
			// Long.hashCode folds the 64-bit value to an int by XOR of its high and low halves.
			result = result * 31 + Long.hashCode(introductoryPriceAmountMicros);
			result = result * 31 + introductoryPriceCycles;
			result = result * 31 + (introductoryPricePeriod !=null ? introductoryPricePeriod.hashCode() : 0);
			result = result * 31 + originalJson.hashCode();
			result = result * 31 + originalPrice.hashCode();
			result = result * 31 + Long.hashCode(originalPriceAmountMicros);
			result = result * 31 + getPrice().hashCode();
			result = result * 31 + Long.hashCode(priceAmountMicros);
			result = result * 31 + priceCurrencyCode.hashCode();
			result = result * 31 + getSku().hashCode();
			result = result * 31 + (subscriptionPeriod != null ? subscriptionPeriod.hashCode() : 0);
			result = result * 31 + title.hashCode();
			result = result * 31 + getType().hashCode();
			return result;
			// @formatter:on
		}

		/**
		 * Lists every field in declaration order; string concatenation prints null fields as
		 * "null", so this never throws.
		 */
		@Override
		public String toString() {
			return "Google(description=" + description
				+ ", freeTrialPeriod=" + freeTrialPeriod
				+ ", iconUrl=" + iconUrl
				+ ", introductoryPrice=" + introductoryPrice
				+ ", introductoryPriceAmountMicros=" + introductoryPriceAmountMicros
				+ ", introductoryPriceCycles=" + introductoryPriceCycles
				+ ", introductoryPricePeriod=" + introductoryPricePeriod
				+ ", originalJson=" + originalJson
				+ ", originalPrice=" + originalPrice
				+ ", originalPriceAmountMicros=" + originalPriceAmountMicros
				+ ", price=" + getPrice()
				+ ", priceAmountMicros=" + priceAmountMicros
				+ ", priceCurrencyCode=" + priceCurrencyCode
				+ ", sku=" + getSku()
				+ ", subscriptionPeriod=" + subscriptionPeriod
				+ ", title=" + title
				+ ", type=" + getType()
				+ ")";
		}

	}

	/**
	 * Equality, hashing and toString all go through the getters over sku, price and type.
	 */
	public static final class Amazon extends SkuDetail {
		private String sku;
		private String price;
		private String type;

		@Override
		public String getSku() {
			return sku;
		}

		@Override
		public String getPrice() {
			return price;
		}

		public String getType() {
			return type;
		}

		/**
		 * Each constant also carries the period string returned by getPeriod, "1month" or "1year";
		 * P1M's label ignores language, while P1Y prefixes "1" only for "ko" and throws
		 * NullPointerException on a null language.
		 */
		public enum SubscriptionPeriod {
			P1M("1month") {
				@Override
				public String getLabel(Context context, String language) {
					return ViewExtensionsKt.getString(context, DialogStrings.month);
				}
			},
			P1Y("1year") {
				@Override
				public String getLabel(Context context, String language) {
					boolean isKo = language.equals("ko");
					return (isKo ? "1" : "") + ViewExtensionsKt.getString(context, DialogStrings.year);
				}
			};

			private final String period;

			SubscriptionPeriod(String period) {
				this.period = period;
			}

			public final String getPeriod() {
				return period;
			}

			public abstract String getLabel(Context context, String language);
		}


		/**
		 * Follows the same pattern as Google.equals: null and Google instances never match, and
		 * two null fields count as equal through Objects.equals.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}

			if (other instanceof Amazon) {
				Amazon that = (SkuDetail.Amazon)other;

				if (!Objects.equals(this.getSku(), that.getSku())) {
					return false;
				} else if (!Objects.equals(this.getPrice(), that.getPrice())) {
					return false;
				} else if (!Objects.equals(this.getType(), that.getType())) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}

		/**
		 * Unlike equals, this dereferences sku, price and type, so all three must be non-null;
		 * equal instances hash alike because both use the same three values.
		 */
		@Override
		public int hashCode() {
			// @formatter:off
			int result = getSku().hashCode();
			result = result * 31 + getPrice().hashCode();
			result = result * 31 + getType().hashCode();
			return result;
			// @formatter:on
		}

		@Override
		public String toString() {
			return "Amazon(sku=" + getSku()
				+ ", price=" + getPrice()
				+ ", type=" + getType()
				+ ")";
		}

		/**
		 * Protected in a final class, so the only callers are classes in this package.
		 */
		protected Amazon() {
			super();
		}
	}
}
