package kr.co.sysavan.pinkfongid.membership.data;

/**
 * The private constructor means only classes nested in UserInfo can extend it.
 */
public abstract class UserInfo {
	private UserInfo() {}
}
