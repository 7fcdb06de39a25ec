package kd.bos.audit;

/**
 * Stand-in for the platform class: auditing does nothing.
 */
public class Audit {
    public static Auditable audit(String name) {
        return new Auditable();
    }
}
