/*
 * Reads entity metadata to find fields, including fields that live inside entry collections. Key
 * lookups try the main entity type first and then each entry's item type, taking the entries from
 * getEntryProps, which leaves out link entries. Prefix handling splits a path such as a.b at its
 * first dot, so only the first segment is compared. The remaining methods list the properties of
 * an entity or a bill, find the main organisation property, or check whether a field exists on a
 * bill's own type.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具类
 * 
 */
public class MetaDataHelper {

	/**
	 * Fetches the main entity type from metadata and then searches it the same way as the overload
	 * below.
	 */
	public static DynamicProperty getProperty(String entityKey, String key) {
		MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
		return getProperty(dt, key);

	}

	/**
	 * 包括主字段分录字段
	 * 
	 * @param dt
	 * @param key
	 * @return
	 */
	public static DynamicProperty getProperty(MainEntityType dt, String key) {
		// Properties of the main type win. Only when the key is absent there are the entries
		// searched, in declaration order, and the first entry that holds the key supplies the
		// result; null if none does.
		DynamicProperty property = dt.getProperty(key);
		if (property == null) {
			List<EntryProp> entryProps = getEntryProps(dt);
			for (EntryProp entryProp : entryProps) {
				property = entryProp._collectionItemPropertyType.getProperty(key);
				if (property != null) {
					return property;
				}
			}
		}
		return property;
	}

	/**
	 * 是否包含某个字段
	 * 
	 * @param dataEntityType
	 * @param fieldName
	 * @return
	 */
	public static boolean containsProperty(IDataEntityType dataEntityType, String fieldName) {
		
		// The cast requires the type to be a MainEntityType; any other type raises
		// ClassCastException.
		return getProperty((MainEntityType)dataEntityType, fieldName) != null;
	}
	

	/**
	 * @param fields
	 * @param dataEntityType
	 * @return
	 */
	public static boolean containsEntryField(Collection<String> fields, MainEntityType dataEntityType) {
		// Returns true as soon as one field is an entry field; an empty collection gives false.
		for (String field : fields) {
			if (isEntryField(dataEntityType, field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否为分录字段
	 * 
	 * @param dt
	 * @param propName
	 * @return
	 */
	public static boolean isEntryField(MainEntityType dt, String propName) {

		// A name counts as an entry field when its prefix names a non-link entry, ignoring case,
		// or when the main type has no property by that prefix, so a name found nowhere also gives
		// true. Example: for x.qty, the prefix x is compared with each entry's name.
		List<EntryProp> entryProps = getEntryProps(dt);
		String prefix = getPrefix(propName);

		for (EntryProp entryProp : entryProps) {

			// 由于key-0,可能要拆解之后才可以
			if (entryProp.getName().equalsIgnoreCase(prefix)) {
				return true;
			}
		}
		DynamicProperty property = dt.getProperty(prefix);
		// 如果为空，则为分录字段
		return property == null;
	}

	/**
	 * 获取分录字段的分录主字段，如果不存在，则返回null
	 * 
	 * @param dt
	 * @param propName
	 * @return
	 */
	public static String getEntryKey(MainEntityType dt, String propName) {
		// Unlike isEntryField, this looks for the prefix among the entries' item properties and
		// returns the name of the first entry that declares it, or null when none does.
		String prefix = getPrefix(propName);

		List<EntryProp> entryProps = getEntryProps(dt);

		for (EntryProp entryProp : entryProps) {

			// 由于key-0,可能要拆解之后才可以
			if (entryProp._collectionItemPropertyType.getProperty(prefix) != null) {

				return entryProp.getName();
			}
		}

		return null;
	}

	/**
	 * 获取字段前缀
	 * 
	 * @param text
	 * @return
	 */
	private static String getPrefix(String text) {
		// Only a dot after the first character splits the text. For example, a.b gives a, while .b
		// and a text without a dot stay whole.
		int index = text.indexOf('.');
		index = index > 0 ? index : text.length();
		return text.substring(0, index);
	}

	/**
	 * 获取单据字段，得到字段名称，实体内容
	 * 
	 * @param bill
	 * @return
	 */
	public static List<String> getProperties(DynamicObject bill) {

		// For an entry, its item property names are added first and then the entry's own name; any
		// other property adds just its name. Every EntryProp is expanded here, without the
		// link-entry exclusion used by getEntryProps.
		List<String> props = new ArrayList<>();
		DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof EntryProp) {
				DataEntityPropertyCollection entryProperties = ((EntryProp) prop)._collectionItemPropertyType
						.getProperties();
				for (IDataEntityProperty eProp : entryProperties) {
					props.add(eProp.getName());
				}
			}
			props.add(prop.getName());
		}
		return props;
	}

	/**
	 * 包括分录字段
	 * 
	 * @param entityKey
	 * @return
	 */
	public static List<IDataEntityProperty> getProperties(String entityKey) {

		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		List<IDataEntityProperty> props = new ArrayList<>();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		// Here an entry is replaced by its item properties and the entry itself is left out,
		// unlike the name list above.
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof EntryProp) {
				DataEntityPropertyCollection entryProperties = ((EntryProp) prop)._collectionItemPropertyType
						.getProperties();
				for (IDataEntityProperty eProp : entryProperties) {
					props.add(eProp);
				}
				continue;
			}
			props.add(prop);
		}

		return props;
	}

	/**
	 * 获取所有分录，排除关联F7类型的分录
	 * 
	 * @param dataType
	 * @return
	 */
	public static List<EntryProp> getEntryProps(IDataEntityType dataType) {

		List<EntryProp> entrys = new ArrayList<>();
		DataEntityPropertyCollection properties = dataType.getProperties();
		for (IDataEntityProperty pro : properties) {
			// Link entries are skipped, so every lookup built on this list ignores fields that
			// exist only inside them.
			if (pro instanceof EntryProp && !(pro instanceof LinkEntryProp)) {
				entrys.add((EntryProp) pro);
			}
		}
		return entrys;
	}

	/**
	 * 获取单据中的业务组织属性
	 * 
	 * @param entityKey
	 * @return
	 */
	public static IDataEntityProperty getMainOrgProp(String entityKey) {

		MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
		DataEntityPropertyCollection properties = dt.getProperties();
		for (IDataEntityProperty prop : properties) {
			// Only top-level properties are searched; the first MainOrgProp found is returned, or
			// null if the entity has none.
			if (prop instanceof MainOrgProp) {
				return prop;
			}
		}
		return null;
	}

	public static boolean isExistProperty(DynamicObject bill, String propertyName) {
		boolean isExistProperty = false;
		// Checks only the bill's own type, not the item types of its entries; a null type gives
		// false.
		DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
		if (dynamicObjectType != null) {
			DynamicProperty property = dynamicObjectType.getProperty(propertyName);
			if (property != null) {
				isExistProperty = true;
			}
		}
		
		return isExistProperty;
	}


}
