package kr.co.sysavan.pinkfongid.membership.data;

/**
 * The package-private constructor means only classes of this package can extend it.
 */
public abstract class UserInfo {
	UserInfo() {}
}
