/*
 * Parses a spec string into an integer range and answers membership and nearest-value lookups.
 * parse strips spaces. A comma makes it a DiscreteRange, a sorted array of the listed values.
 * Otherwise it makes a ContinuousRange covering every integer from the first to the last
 * dash-separated number. Both kinds set min and max for inRange, and floor and ceiling return
 * NOT_FOUND (-1) when no value fits.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.Arrays;

import cn.m4399.operate.support.Predicate;

/**
 * A discrete or continuous integer range parsed from a string, with lookups of values in it.
 */
abstract class NumberRange {
    static final int NOT_FOUND = -1;
    int min;
    int max;

    static NumberRange parse(String axis) {
        // Eliminate the spaces.
        axis = axis.replace(" ", "");
        // e.g. "1, 5,3" becomes "1,5,3" and so Discrete {1,3,5}; "10-20" becomes Continuous
        // 10..20; "7" with no separator becomes Continuous 7..7.
        return axis.contains(",") ?
                new DiscreteRange(axis.split(",")) :
                new ContinuousRange(axis.split("-"));
    }

    /**
     * Inclusive at both ends; for a discrete range this tests the span, not membership, so 4 is in
     * range for {1,3,5}.
     */
    boolean inRange(int value) {
        return value >= min && value <= max;
    }

    abstract boolean containsValue(int value);

    abstract int floor(int value);

    abstract int ceiling(int value);

    // Test {@code axis}: "1,2,5,7,9"
    public static class DiscreteRange extends NumberRange {
        private final int[] values;

        DiscreteRange(String[] axises) {
            values = new int[axises.length];
            for (int i = 0; i < axises.length; i++) {
                values[i] = Integer.parseInt(axises[i]);
            }
            // Sorting lets findFirst return the smallest match and findLast the largest, and puts
            // min and max at the ends; duplicates are kept.
            Arrays.sort(values);
            min = values[0];
            max = values[values.length - 1];
        }

        private int findFirst(Predicate<Integer> predicate) {
            for (int current : values) {
                if (predicate.test(current)) {
                    return current;
                }
            }
            return NOT_FOUND;
        }

        private int findLast(Predicate<Integer> predicate) {
            // Runs down to index 0, since NOT_FOUND is -1.
            for (int i = values.length - 1; i > NOT_FOUND; i--) {
                if (predicate.test(values[i])) {
                    return values[i];
                }
            }
            return NOT_FOUND;
        }

        @Override
        boolean containsValue(final int value) {
            return findFirst(new Predicate<Integer>() {
                @Override
                public boolean test(Integer current) {
                    return value == current;
                }
            }) != NOT_FOUND;
        }

        @Override
        int floor(final int value) {
            // The largest listed value not above value: for {1,3,5}, floor(4) is 3 and floor(0) is
            // NOT_FOUND.
            return findLast(new Predicate<Integer>() {
                @Override
                public boolean test(Integer current) {
                    return current <= value;
                }
            });
        }

        @Override
        int ceiling(final int value) {
            // The smallest listed value not below value: for {1,3,5}, ceiling(4) is 5 and
            // ceiling(6) is NOT_FOUND.
            return findFirst(new Predicate<Integer>() {
                @Override
                public boolean test(Integer current) {
                    return value <= current;
                }
            });
        }

        @NonNull
        @Override
        public String toString() {
            return "Discrete{" +
                    "range=" + Arrays.toString(values) +
                    '}';
        }
    }

    // Test {@code axis}: "1-2-5-7-9"
    public static class ContinuousRange extends NumberRange {
        ContinuousRange(String[] axises) {
            min = Integer.parseInt(axises[0]);
            // Only the first and last numbers are used: "1-2-5" gives 1..5.
            max = Integer.parseInt(axises[axises.length - 1]);
        }

        @Override
        boolean containsValue(int value) {
            return inRange(value);
        }

        @Override
        int floor(int value) {
            // Any value up to max is its own floor, even one below min: with 10..20, floor(5) is 5
            // and floor(25) is NOT_FOUND.
            return value > max ? NOT_FOUND : value;
        }

        @Override
        int ceiling(int value) {
            // Values below min are raised to min: with 10..20, ceiling(5) is 10, ceiling(15) is 15
            // and ceiling(25) is NOT_FOUND.
            return value > max ? NOT_FOUND : Math.max(value, min);
        }

        @NonNull
        @Override
        public String toString() {
            return "Continuous{" +
                    "min=" + min +
                    ", max=" + max +
                    '}';
        }
    }
}
