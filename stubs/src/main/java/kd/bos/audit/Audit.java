// Stand-in for the platform class kd.bos.audit.Audit: auditing does nothing.
package kd.bos.audit;

public class Audit {
    public static Auditable audit(String name) {
        return new Auditable();
    }
}
