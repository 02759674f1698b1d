package kr.co.sysavan.pinkfongid.membership.data;

/**
 * What a product page shows at its top: an image (ImageUrl) or a navigation header.
 */
public interface Banner {
}
