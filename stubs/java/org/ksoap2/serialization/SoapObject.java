// Stands in for the ksoap2 library's SoapObject (no registry serves ksoap2): an element with named, ordered children.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject() {
		this("", "");
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	/**
	 * The property's type is left null here, while ksoap2 sets it from the value's class.
	 */
	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.setName(name);
		info.setValue(value);
		return addProperty(info);
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		PropertyInfo info = find(name);
		if (info == null)
			throw new RuntimeException("illegal property: " + name);
		return info.value;
	}

	public boolean hasProperty(String name) {
		return find(name) != null;
	}

	public String getPropertyAsString(String name) {
		return String.valueOf(getProperty(name));
	}

	private PropertyInfo find(String name) {
		for (PropertyInfo info : properties)
			if (name.equals(info.name))
				return info;
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties)
			sb.append(info.name).append('=').append(info.value).append("; ");
		return sb.append('}').toString();
	}
}
