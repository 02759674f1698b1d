/*
 * Lists result states, each tagged with a numeric code, and maps HTTP failure statuses onto four
 * of them through the Companion singleton.
 */
package kr.co.sysavan.pinkfongid.membership.data;

public enum State {
	Ok(10000),
	HttpBadRequest(40001),
	HttpRequestUnauthorized(40002),
	HttpRequestTimeout(40005),
	ServerError(40006),
	NotConnectedToInternet(40007),
	PidAccessTokenFreshFail(50002),
	PurchaseUnavailable(60001),
	PurchaseUserCanceled(60002),
	InvalidItem(60003),
	ItemAlreadyPurchased(60004),
	GoogleBillingUnavailable(61001),
	GoogleItemNotOwned(61002),
	AmazonBillingFailed(62001),
	AmazonBillingNotSupported(62002),
	AmazonBillingLoggedOut(62003),
	UnknownError(99999),
	RetryOver(2002);

	private final int code;

	State(int code) {

		this.code = code;
	}


	static public final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {}

		/**
		 * 400, 401 and 408 map to their own states; any other status from 400 to 599, e.g. 404 or
		 * 503, becomes ServerError; anything else, such as 200, throws IllegalArgumentException.
		 */
		public final State fromHttpStatus(int status) {
			if (status == 400) {
				return HttpBadRequest;
			} else if (status == 401) {
				return HttpRequestUnauthorized;
			} else if (status == 408) {
				return HttpRequestTimeout;
			} else if (400 <= status && status <= 599) {
				return ServerError;
			}

			throw new IllegalArgumentException();
		}
	}

	/**
	 * True for exactly the four states fromHttpStatus can return.
	 */
	public final boolean isHttpError() {
		return this == HttpBadRequest
			|| this == HttpRequestUnauthorized
			|| this == HttpRequestTimeout
			|| this == ServerError;
	}
}
