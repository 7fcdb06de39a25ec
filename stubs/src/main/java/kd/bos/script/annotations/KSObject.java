// Stand-in for the platform annotation kd.bos.script.annotations.KSObject: marks a type for
// scripts; does nothing.
package kd.bos.script.annotations;

public @interface KSObject {
}
