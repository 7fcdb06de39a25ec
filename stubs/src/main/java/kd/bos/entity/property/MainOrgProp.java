// Stand-in for the platform class kd.bos.entity.property.MainOrgProp: the main org reference of a bill.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
