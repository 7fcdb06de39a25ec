// Stand-in for the platform class kd.bos.dataentity.OperateOption: the options of an operation.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
