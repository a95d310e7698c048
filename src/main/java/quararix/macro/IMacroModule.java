package quararix.macro;

/**
 * A macro module of a resource (its scripts).
 */
public interface IMacroModule {
}
