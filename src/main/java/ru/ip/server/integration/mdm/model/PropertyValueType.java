/*
 * Kind of a property value, bound to XML text through @XmlEnumValue so that simple, reference and
 * enum map to the three constants. getType returns the same lowercase string.
 */
package ru.ip.server.integration.mdm.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Type")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlEnum
public enum PropertyValueType {
	
	@XmlEnumValue("simple")
	SIMPLE("simple"),
	
	@XmlEnumValue("reference")
	REFERENCE("reference"),
	
	@XmlEnumValue("enum")
	ENUM("enum");
		
	private String type;
	
	private PropertyValueType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
}
