package kd.bos.script.annotations;

/**
 * Stand-in for the platform annotation: marks a type for scripts; does nothing.
 */
public @interface KSObject {
}
