package app.util;

/**
 * 参数前置条件校验工具类：
 * 用于对方法入参进行校验，拦截空引用、非法范围数据。
 * 工具类全静态方法，不可实例化。
 */
public abstract class Preconditions {

    /**
     * 校验布尔条件为真，不通过则抛出非法参数异常。
     * 异常消息由 {@link String#format(String, Object...)} 格式化得到。
     * @param expression 需要验证的布尔表达式
     * @param errorMessageTemplate 错误提示语模板，使用 String.format 占位符
     * @param errorMessageArgs 可变参数（零个或多个），用于填充模板
     * @throws IllegalArgumentException 条件不通过时抛出异常
     */
    public static void checkArgumentFormat(boolean expression,
                                           String errorMessageTemplate,
                                           Object... errorMessageArgs) {
        if (!expression) {
            // The template is formatted only on failure. A template that does not match its args
            // throws a formatting exception instead.
            throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArgs));
        }
    }

    /**
     * 校验布尔条件为真，不通过时抛出非法参数异常。
     * 仅传递纯字符串提示，无格式化参数。
     * @param expression 需要验证的布尔表达式
     * @param msg 错误提示语
     * @throws IllegalArgumentException 条件不通过时抛出异常
     */
    public static void checkArgument(boolean expression, String msg) {
        if (!expression) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * 校验数值非负：允许 0
     * @param value 待校验整型数值
     * @param name 参数名称（用于异常提示）
     * @return 校验通过后原样返回 value
     * @throws IllegalArgumentException value 小于 0 时抛出
     */
    public static int checkNotNegative(int value, String name) {
        if (value < 0) {
            // The message is concatenated, so a null name prints as "null may not be negative".
            throw new IllegalArgumentException(name + " may not be negative");
        } else {
            return value;
        }
    }

    /**
     * 校验长整型数值非负：允许 0
     * @param value 待校验 long 数值
     * @param name 参数名称（用于异常提示）
     * @return 校验通过后原样返回 value
     * @throws IllegalArgumentException value 小于 0 时抛出
     */
    public static long checkNotNegativeLong(long value, String name) {
        // Same rule as the int version, for values beyond int range.
        if (value < 0L) {
            throw new IllegalArgumentException(name + " may not be negative");
        } else {
            return value;
        }
    }

    /**
     * 校验对象非空
     * @param reference 待校验的对象引用
     * @param name 参数名称（用于异常提示）
     * @return 校验通过后原样返回该对象（支持链式简化调用）
     * @throws IllegalArgumentException 对象为 null 时抛出
     */
    public static Object checkNotNull(Object reference, String name) {
        if (reference == null) {
            // Null raises IllegalArgumentException, not NullPointerException. The result is typed
            // Object, so callers must cast.
            throw new IllegalArgumentException(name + " may not be null");
        } else {
            return reference;
        }
    }

    /**
     * 校验数值正数：不允许 0、负数
     * @param value 待校验正整数值
     * @param name 参数名称（用于异常提示）
     * @return 校验通过后原样返回 value
     * @throws IllegalArgumentException value ≤ 0 时抛出
     */
    public static int checkPositive(int value, String name) {
        if (value <= 0) {
            // Zero also fails, and the message covers both cases.
            throw new IllegalArgumentException(name + " may not be negative or zero");
        } else {
            return value;
        }
    }
}
