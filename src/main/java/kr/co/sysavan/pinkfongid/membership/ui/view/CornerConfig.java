/*
 * Holds four corner radii in an immutable value type nested in an interface. The constructors fill
 * all four radii from zero, one, two or four values. Equality and hashing compare the radii by
 * value, so two corners built with the same numbers count as equal and hash alike.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view;

public interface CornerConfig {
    final class Corner {
        private final float topLeft;
        private final float topRight;
        private final float bottomLeft;
        private final float bottomRight;

        public Corner() {
            this(0.0F, 0.0F, 0.0F, 0.0F);
        }

        public Corner(float radius) {
            this(radius, radius, radius, radius);
        }

        /**
         * Top applies to both top corners and bottom to both bottom corners; e.g. Corner(8F, 0F)
         * rounds only the top edge.
         */
        public Corner(float top, float bottom) {
            this(top, top, bottom, bottom);
        }

        public Corner(float topLeft, float topRight, float bottomLeft, float bottomRight) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomLeft = bottomLeft;
            this.bottomRight = bottomRight;
        }

        public float getTopLeft() {
            return topLeft;
        }

        public float getTopRight() {
            return topRight;
        }

        public float getBottomLeft() {
            return bottomLeft;
        }

        public float getBottomRight() {
            return bottomRight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Corner)) {
                return false;
            }
            Corner corner = (Corner) o;
            // Float.compare is used instead of == so NaN equals NaN and 0.0 differs from -0.0,
            // which matches the bit-based hashing below.
            if (Float.compare(topLeft, corner.topLeft) != 0) {
                return false;
            }
            if (Float.compare(topRight, corner.topRight) != 0) {
                return false;
            }
            if (Float.compare(bottomLeft, corner.bottomLeft) != 0) {
                return false;
            }
            if (Float.compare(bottomRight, corner.bottomRight) != 0) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the fields in declaration order with multiplier 31 over floatToIntBits, so
            // values that equals accepts always produce the same hash.
            return ((Float.floatToIntBits(topLeft) * 31 + Float.floatToIntBits(topRight)) * 31 + Float.floatToIntBits(bottomLeft)) * 31
                    + Float.floatToIntBits(bottomRight);
        }

        @Override
        public String toString() {
            return "Corner(topLeft=" + topLeft + ", topRight=" + topRight + ", bottomLeft=" + bottomLeft + ", bottomRight=" + bottomRight + ")";
        }
    }
}
