package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer for one outer catalog of an item: the catalog id and the local codes of the record, laid
 * out like OuterCatalog.
 */
@XmlRootElement(name = "OuterCatalogResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class OuterCatalogResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "id")
	private String id;

	/**
	 * The element name is LIDs, as in OuterCatalog, so both share the LIDs type.
	 */
	@XmlElement(name = "LIDs")
	private LIDs lids;

	/**
	 * No-argument constructor used by JAXB on unmarshalling.
	 */
	public OuterCatalogResponse() { }

	/**
	 * Builds the answer for sending. JAXB uses only the no-argument constructor.
	 */
	public OuterCatalogResponse(String id, LIDs lids) {
		this.id = id;
		this.lids = lids;
	}

	public String getId() {
		return id;
	}

	public LIDs getLids() {
		return lids;
	}

	@Override
	public String toString() {
		return "OuterCatalogResponse [id=" + id + ", lids=" + lids + "]";
	}
}
