/*
 * Binds one Item element of an incoming message through JAXB field access. It holds the GID, the
 * outer catalogs, every repeated Property element as a list, and IdStatus.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * DTO узла Item xml сообщения
 *
 */
@XmlRootElement(name = "Item")
@XmlAccessorType(XmlAccessType.FIELD)
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "GID")
	private String gid;
	
	@XmlElement(name = "OuterCatalogs")
	private OuterCatalogs outerCatalogs;
	
	@XmlElement(name = "Property")
	private List<Property> properties;

	/**
	 * IdStatus has no setter and no constructor parameter, so it is filled only by unmarshalling.
	 */
	@XmlElement(name = "IdStatus")
	private String idStatus;
	
	/**
	 * The no-argument constructor lets JAXB create the object before filling its fields while
	 * unmarshalling.
	 */
	public Item() {
		//Do nothing
	}

	public Item(String gid, OuterCatalogs outerCatalogs, List<Property> properties) {
		this.gid = gid;
		this.outerCatalogs = outerCatalogs;
		this.properties = properties;
	}
	
	public String getGid() {
		return gid;
	}

	public OuterCatalogs getOuterCatalogs() {
		return outerCatalogs;
	}
	
	public List<Property> getProperties() {
		return properties;
	}

	public String getIdStatus() {
		return idStatus;
	}

	@Override
	public String toString() {
		// A null properties list shows as the text null, since joining a null collection yields
		// null.
		return "Item [gid=" + gid + ", \nouterCatalogs=\n" + StringUtils.join(outerCatalogs, "\n") + ", \nproperties=\n" + StringUtils.join(properties, "\n") + ", \nidStatus="
				+ idStatus + "]";
		
	}
}
