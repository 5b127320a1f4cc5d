/*
 * JAXB-bound PropertyValue element describing one property: its kind (PropertyValueType), its
 * Value, a name and a table name. Type and value have setters, so they can be replaced after
 * unmarshalling. Name and tableName can be set only through the four-argument constructor or by
 * JAXB, which writes fields directly under field access.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PropertyValue")
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyValue implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "Type")
	private PropertyValueType type;
	
	@XmlElement(name = "Value")
	private Value value;
	
	@XmlElement(name = "Name")
	private String name;
	
	@XmlElement(name = "TableName")
	private String tableName; 

	/**
	 * JAXB requires this no-argument constructor for unmarshalling.
	 */
	public PropertyValue() { } 
	
	public PropertyValue(PropertyValueType type, Value value, String name, String tableName) {
		this.type = type;
		this.value = value;
		this.name = name;
		this.tableName = tableName;
	}

	public PropertyValueType getType() {
		return type;
	}

	public void setType(PropertyValueType type) {
		this.type = type;
	}

	public Value getValue() {
		return value;
	}
	
	public void setValue(Value value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}
	
	
	@Override
	public String toString() {
		return "PropertyValue [type=" + type + ", value=" + value + ", name=" + name + ", tableName=" + tableName + "]";
	}
	
	
}
