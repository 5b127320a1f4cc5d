/*
 * Root element OuterCatalogs holding a list of OuterCatalog entries. Each repeated OuterCatalog
 * child element becomes one list item, with no extra wrapper element around them.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "OuterCatalogs")
@XmlAccessorType(XmlAccessType.FIELD)
public class OuterCatalogs implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "OuterCatalog")
	private List<OuterCatalog> outerCatalogs;
	
	public OuterCatalogs() { }

	public OuterCatalogs(List<OuterCatalog> outerCatalogs) {
		this.outerCatalogs = outerCatalogs;
	}

	public List<OuterCatalog> getOuterCatalogs() {
		return outerCatalogs;
	}

	public void setOuterCatalogs(List<OuterCatalog> outerCatalogs) {
		this.outerCatalogs = outerCatalogs;
	}
	
	@Override
	public String toString() {
		// StringUtils.join puts each catalog's toString on its own line. A null list makes join
		// return null, which prints as the text null.
		return "OuterCatalogs [outerCatalogs=" + StringUtils.join(outerCatalogs, "\n") + "]";
	}
}
