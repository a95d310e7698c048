package quararix.util;

/**
 * A running task of a thread, as QuararixTaskHelper keeps them. The helper records none, so the
 * task carries no values.
 */
public class QuararixTask {
}
