/*
 * JAXB model of one ExtCatalog element holding a single id. With field access, JAXB fills the
 * private id straight from the id child element, so the class needs no setter.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * External catalog named in the refLIDs of a reference value.
 */
@XmlRootElement(name = "ExtCatalog")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "id")
	private String id;

	/**
	 * JAXB needs this to create an instance; id stays null when the element has no id child.
	 */
	public ExtCatalog() { }

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "ExtCatalog [id=" + id + "]";
	}
}
