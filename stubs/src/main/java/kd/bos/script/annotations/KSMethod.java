package kd.bos.script.annotations;

/**
 * Stand-in for the platform annotation: marks a method for scripts; does nothing.
 */
public @interface KSMethod {
}
