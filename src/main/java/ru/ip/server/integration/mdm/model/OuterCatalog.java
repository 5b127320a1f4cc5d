/*
 * JAXB-bound OuterCatalog element pairing a string id with its LIDs. Field access maps the
 * elements id and LIDs directly onto the fields, and the setters let code build or adjust an
 * instance after construction.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OuterCatalog")
@XmlAccessorType(XmlAccessType.FIELD)
public class OuterCatalog implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "id")
	private String id;
	
	@XmlElement(name = "LIDs")
	private LIDs lids;
	
	/**
	 * Empty constructor used by JAXB when unmarshalling.
	 */
	public OuterCatalog() { }

	public OuterCatalog(String id, LIDs lids) {
		this.id = id;
		this.lids = lids;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LIDs getLids() {
		return lids;
	}

	public void setLids(LIDs lids) {
		this.lids = lids;
	}
	
	@Override
	public String toString() {
		return "OuterCatalog [id=" + id + ", lids=" + lids + "]";
	}	
}
