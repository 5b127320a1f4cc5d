/*
 * Holds one value from the XML element "Value", either as text in valueBoolean, valueString or
 * valueDateTime, or as a reference in valueRef. All four fields are package-private and bound by
 * field access. valueBoolean and valueDateTime have getters but no setters, so outside this
 * package only unmarshalling fills them.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Value")
@XmlAccessorType(XmlAccessType.FIELD)
public class Value implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "valueBoolean")
	String valueBoolean;
	@XmlElement(name = "valueString")
	String valueString;
	@XmlElement(name = "valueDateTime")
	String valueDateTime;

	@XmlElement(name = "valueRef")
	ValueRef valueRef;

	public Value() {
	}

	public Value(String valueString, ValueRef valueRef) {
		this.valueString = valueString;
		this.valueRef = valueRef;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public ValueRef getValueRef() {
		return valueRef;
	}

	public void setValueRef(ValueRef valueRef) {
		this.valueRef = valueRef;
	}

	public String getValueBoolean() {
		return valueBoolean;
	}

	public String getValueDateTime() {
		return valueDateTime;
	}

	/**
	 * Shows only valueString and valueRef; the boolean and date-time forms are left out.
	 */
	@Override
	public String toString() {
		return "Value [valueString=" + valueString + ", valueRef=" + valueRef + "]";
	}
}
