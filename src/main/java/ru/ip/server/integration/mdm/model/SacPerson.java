/*
 * Maps a person to the XML element "author", with the full name in "fullname" and the login name
 * in "loginname"; field access binds the private fields directly, so unmarshalling fills them
 * without setters.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "author")
@XmlAccessorType(XmlAccessType.FIELD)
public class SacPerson implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "fullname")
	private String fullName;
	@XmlElement(name = "loginname")
	private String loginName;

	/**
	 * JAXB needs this no-argument constructor to create the object before filling its fields.
	 */
	public SacPerson() {
	}

	public SacPerson(String fullName, String loginName) {
		this.fullName = fullName;
		this.loginName = loginName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getLoginName() {
		return loginName;
	}
}
