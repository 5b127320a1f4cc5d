/*
 * JAXB model of a Property element. By field access, the child elements PropertyId, PropertyName,
 * PropertyType and PropertyValue map to the four private fields, so JAXB sets them without setters
 * and the getters give read-only access.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One property of an Item: its identifier, name and type, and the value.
 */
@XmlRootElement(name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "PropertyId")
	private String propertyId;

	@XmlElement(name = "PropertyName")
	private String propertyName;

	@XmlElement(name = "PropertyType")
	private String propertyType;

	/**
	 * A nested PropertyValue element, read as its own object rather than as plain text.
	 */
	@XmlElement(name = "PropertyValue")
	private PropertyValue propertyValue;

	public Property() { }

	public String getPropertyId() {
		return propertyId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public PropertyValue getPropertyValue() {
		return propertyValue;
	}

	/**
	 * Lists all four fields; propertyValue appears through its own toString, and any missing field
	 * prints as null.
	 */
	@Override
	public String toString() {
		return "Property [propertyId=" + propertyId + ", propertyName=" + propertyName + ", propertyType="
				+ propertyType + ", propertyValue=" + propertyValue + "]";
	}
}
