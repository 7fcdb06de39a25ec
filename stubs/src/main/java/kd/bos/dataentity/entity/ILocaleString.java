// Stand-in for the platform class kd.bos.dataentity.entity.ILocaleString.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
