/*
 * Provides null-tolerant equality and hash-combining helpers. arrayEquals compares element by
 * element through equal. hashWith feeds an object's hash, or 0 for null, into accumulate's
 * multiply-by-37 step.
 */
package app.util;

public abstract class Equality {

    /**
     * 比较两个可能为 null 的对象是否相等。
     */
    public static boolean equal(Object v1, Object v2) {
        return (v1 == null) ? v2 == null : v1.equals(v2);
    }

    public static boolean arrayEquals(Object[] array1, Object[] array2) {
        if (array1 == null) {
            return array2 == null;
        }
        // Arrays of different lengths are rejected before the loop, so the loop never reads past
        // array2.
        if (array2 == null || array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (!equal(array1[i], array2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过素数系数（当前值乘以 37）累加新的哈希分量。
     */
    public static int accumulate(int hash, int value) {
        // For example, accumulate(1, 5) gives 37 + 5 = 42; large values wrap silently on int
        // overflow.
        return (37 * hash) + value;
    }

    /**
     * 通过素数系数（当前值乘以 37）累加对象的哈希值，null 记为 0。
     */
    public static int hashWith(int hash, Object obj) {
        return accumulate(hash, (obj != null) ? obj.hashCode() : 0);
    }
}
