package app.util;

/**
 * 工具类，提供状态断言方法：
 *
 * 1. {@link #checkState(boolean, String)} — 校验状态条件，不通过时抛出 {@link IllegalStateException}；
 * 2. {@link #checkStateNotNull(Object, String)} — 校验引用非空，为 null 时抛出 {@link IllegalStateException}。
 */
public abstract class StateChecks {

    /**
     * 语义上与 {@link Preconditions} 一致但会抛出 {@link IllegalStateException}（而非 {@link IllegalArgumentException}）。
     * 用于验证执行过程中的状态。
     *
     * @param expression 检查状态是否为真的布尔表达式
     * @param errMsg 异常中使用的错误消息
     * @throws IllegalStateException 如果 {@code expression} 为假
     */
    public static void checkState(boolean expression, String errMsg) {
        // For state reached during execution. Bad arguments belong in Preconditions.
        if (!expression)
            throw new IllegalStateException(errMsg);
    }

    /**
     * 语义上与 {@link Preconditions} 一样，但会抛出 {@link IllegalStateException}（而非 {@link IllegalArgumentException}）。
     * 用于验证执行过程中的引用非空。
     *
     * @param ref 要验证的引用
     * @param errMsg 异常消息前缀，后接 " is null"
     * @throws IllegalStateException 如果 {@code ref} 为 null
     */
    public static void checkStateNotNull(Object ref, String errMsg) {
        // " is null" is appended, so pass the reference's name: "server" gives "server is null".
        if (ref == null)
            throw new IllegalStateException(errMsg + " is null");
    }
}
