package quararix.util;

/**
 * The call setting of a function invocation, carried by InvokeResult. No caller reads or sets any of its
 * values.
 */
public class InvokeSetting {
}
