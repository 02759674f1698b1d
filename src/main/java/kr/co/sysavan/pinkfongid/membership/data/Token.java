/*
 * Holds an access token and an rg token, either possibly null, and prefers the access token
 * whenever it chooses what to send.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import java.util.Objects;

public final class Token {
	private final String accessToken;
	private final String rgToken;

	public Token(String accessToken, String rgToken) {
		this.accessToken = accessToken;
		this.rgToken = rgToken;
	}

	public final String getRgToken() {
		return rgToken;
	}

	// The access token when there is one, else the rg token; the type tells which.
	public final String getValue() {
		return accessToken != null ? accessToken : rgToken;
	}

	/**
	 * Tests the same condition as getValue so value and type always agree; with both tokens null,
	 * value is null and type is "rg_token".
	 */
	public final String getType() {
		return accessToken != null ? "access_token" : "rg_token";
	}

	/**
	 * Only the access token makes an Authorization value, e.g. "abc" gives "Bearer abc"; with only
	 * an rg token this returns null.
	 */
	public final String getAuthorization() {
		return accessToken == null ? null : "Bearer " + accessToken;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other instanceof Token) {
			Token that = (Token) other;
			if (!Objects.equals(this.accessToken, that.accessToken)) {
				return false;
			} else if (!Objects.equals(this.rgToken, that.rgToken)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = accessToken != null ? accessToken.hashCode() : 0;
		result = result * 31 + (rgToken != null ? rgToken.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Token(accessToken=" + accessToken
			+ ", rgToken=" + rgToken
			+ ")";
	}
}
