// Stand-in for the platform annotation kd.bos.script.annotations.KSMethod: marks a method for
// scripts; does nothing.
package kd.bos.script.annotations;

public @interface KSMethod {
}
