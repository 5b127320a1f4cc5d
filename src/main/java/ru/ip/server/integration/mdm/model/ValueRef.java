/*
 * Describes a referenced record as the XML element "valueRef", which Value nests. It holds a GID,
 * a table name, a name and a RefLIDs element, each a private field with a getter and setter. Field
 * access binds the XML to the fields, and toString shows refLIDs through its own toString.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "valueRef")
@XmlAccessorType(XmlAccessType.FIELD)
public class ValueRef implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "GID")
	private String gid;
	@XmlElement(name = "tableName")
	private String tableName;
	@XmlElement(name = "name")
	private String name;
	@XmlElement(name = "refLIDs")
	private RefLIDs refLIDs;

	/**
	 * JAXB creates the object through this constructor and then fills the fields.
	 */
	public ValueRef() {
	}

	public ValueRef(String gid, String tableName, String name, RefLIDs refLIDs) {
		this.gid = gid;
		this.tableName = tableName;
		this.name = name;
		this.refLIDs = refLIDs;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RefLIDs getRefLIDs() {
		return refLIDs;
	}

	public void setRefLIDs(RefLIDs refLIDs) {
		this.refLIDs = refLIDs;
	}

	@Override
	public String toString() {
		return "ValueRef [gid=" + gid + ", tableName=" + tableName + ", name=" + name + ", refLIDs=" + refLIDs + "]";
	}
}
