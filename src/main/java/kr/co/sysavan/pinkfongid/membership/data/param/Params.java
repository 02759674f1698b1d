package kr.co.sysavan.pinkfongid.membership.data.param;

/**
 * Base of the parameter objects; each has a builder typed with itself.
 */
public abstract class Params {
    public abstract static class Builder<B extends Builder<B>> {
    }
}
