/*
 * Holds the local codes of a record as a list, one entry per repeated LID element, bound by JAXB
 * through the field. toString prints the list.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Список локальных кодов записи
 *
 */
@XmlRootElement(name = "LIDs")
@XmlAccessorType(XmlAccessType.FIELD)
public class LIDs implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The field is package-private and JAXB reads it directly because of field access.
	 */
	@XmlElement(name = "LID")
	List<String> lids;

	public LIDs() {
	}

	public LIDs(List<String> lids) {
		this.lids = lids;
	}

	public List<String> getLids() {
		return lids;
	}

	public void setLids(List<String> lids) {
		this.lids = lids;
	}

	@Override
	public String toString() {
		return "LIDs [lids=" + lids + "]";
	}
	
}
