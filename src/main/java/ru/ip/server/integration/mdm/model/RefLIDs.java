/*
 * JAXB root element refLIDs holding a list of ExtCatalog entries, one per repeated ExtCatalog
 * child element.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "refLIDs")
@XmlAccessorType(XmlAccessType.FIELD)
public class RefLIDs implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "ExtCatalog")
	List<ExtCatalog> refLIDs;

	public RefLIDs() { }
	
	public RefLIDs(List<ExtCatalog> refLIDs) {
		this.refLIDs = refLIDs;
	}

	public List<ExtCatalog> getRefLIDs() {
		return refLIDs;
	}

	public void setRefLIDs(List<ExtCatalog> refLIDs) {
		this.refLIDs = refLIDs;
	}
	
	@Override
	public String toString() {
		// Relies on the list's own toString rather than StringUtils.join, so entries are not
		// placed on separate lines.
		return "RefLIDs [refLIDs=" + refLIDs + "]";
	}
	
	
}
