package kr.co.sysavan.pinkfongid.membership.data;

import java.util.Objects;

/**
 * A value type in which either token may be null, and equals and hashCode both handle that.
 */
public final class Token {
	private final String _accessToken;
	private final String rgToken;

	public Token(String _accessToken, String rgToken) {
		this._accessToken = _accessToken;
		this.rgToken = rgToken;
	}

	public final String getRgToken() {
		return rgToken;
	}

	/**
	 * Returns null when there is no access token. Otherwise it adds the scheme, for example "abc"
	 * becomes "Bearer abc".
	 */
	// The access token when there is one, else the rg token; the type tells which.
	public final String getValue() {
		return _accessToken != null ? _accessToken : rgToken;
	}

	public final String getType() {
		return _accessToken != null ? "access_token" : "rg_token";
	}

	public final String getAuthorization() {
		return _accessToken == null ? null : "Bearer " + _accessToken;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other instanceof Token) {
			Token that = (Token) other;
			if (!Objects.equals(this._accessToken, that._accessToken)) {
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
		int result = _accessToken != null ? _accessToken.hashCode() : 0;
		result = result * 31 + (rgToken != null ? rgToken.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Token(_accessToken=" + _accessToken
			+ ", rgToken=" + rgToken
			+ ")";
	}
}
