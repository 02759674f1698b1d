package kr.co.sysavan.pinkfongid.membership.data.request;

/**
 * Marks what the repositories and remotes accept as a request.
 */
public interface Request {
}
