// Stand-in for the platform class kd.bos.entity.property.MasterBasedataProp: the reference of a
// base data record to its master record.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {

    public MasterBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
