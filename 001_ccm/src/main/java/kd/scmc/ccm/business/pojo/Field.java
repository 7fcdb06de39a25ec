package kd.scmc.ccm.business.pojo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.helper.MetaDataHelper;

/**
 * <p>
 * 单据字段
 * </p>
 */

public class Field implements Serializable {

    /*
     * entity key or entryentity key
     */

    private String key;

    /*
     * reference key of basedata
     */
    private String refProp;

    /*
     * entity key of entryentity
     */
    private String entryKey;

    private String fullName;

    public Field() {

    }

    /**
     * Accepts at most three dot-separated parts, for example "entry.customer.name" gives entry key
     * "entry", key "customer" and refProp "name"; more parts throw.
     */
    public Field(String fieldKey, MainEntityType dataEntityType) {
        this.fullName = fieldKey;
        String[] split = fieldKey.split("[.]");
        if (split.length > 3) {
            throw new KDBizException("Field setting error:field=" + fieldKey);
        }
        int i = 0;
        for (; i < split.length; i++) {
            if (i == 0) {
                // The first part is an entry field, whose entry key is recorded, or an entry
                // itself, whose next part is then the key.
                String entryKey = MetaDataHelper.getEntryKey(dataEntityType, split[i]);
                if (entryKey != null) {
                    this.entryKey = entryKey;
                }
                if (dataEntityType.getProperty(split[i]) instanceof EntryProp) {
                    this.entryKey = split[i];
                } else {
                    this.key = split[i];
                }
            } else if (i == 1) {
                // basedata entityKey refProp
                if (this.key == null) {
                    this.key = split[i];
                } else {
                    this.refProp = split[i];
                }
            } else {
                // assbill entityKey refProp currency | billamount
                this.refProp = split[i];
            }
        }
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntryKey() {
        return this.entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getRefProp() {
        return this.refProp;
    }

    public void setRefProp(String refProp) {
        this.refProp = refProp;
    }

    public String getFullName() {
        return this.fullName;
    }

    /**
     * 获取DynamicObject的字段值
     * 
     * @param source 数据对象
     * @return 字段值
     */
    public Object getValue(DynamicObject source) {
        // 字段在单据头，而数据是分录行
        if (this.entryKey == null && source.getDataEntityType() instanceof EntryType) {
            // 直接获取源实体的Parent数据来获取值
            DynamicObject parent = (DynamicObject)source.getParent();
            if (this.refProp == null) {
                return parent.get(this.key);
            }
            return parent.get(this.key + "." + this.refProp);
        }
        if (this.refProp == null) {
            return source.get(this.key);
        }
        return source.get(this.key + "." + this.refProp);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("key='").append(this.key).append('\'');
        sb.append(", refProp='").append(this.refProp).append('\'');
        sb.append(", entryKey='").append(this.entryKey).append('\'');
        sb.append(", fullName='").append(this.fullName).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
