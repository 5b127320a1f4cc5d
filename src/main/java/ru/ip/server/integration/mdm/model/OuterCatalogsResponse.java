/*
 * JAXB root element OuterCatalogsResponse that gathers one OuterCatalogResponse per repeated child
 * element into a list. It defines no toString, so printing it gives Object's default class name
 * and hash text rather than the list contents.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OuterCatalogsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class OuterCatalogsResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * This field is package-private rather than private, but field access still binds it as an
	 * element.
	 */
	@XmlElement(name = "OuterCatalogResponse")
	List<OuterCatalogResponse> outerCatalogsResponse;
	
	public OuterCatalogsResponse() { }

	public OuterCatalogsResponse(List<OuterCatalogResponse> outerCatalogsResponse) {
		this.outerCatalogsResponse = outerCatalogsResponse;
	}

	public List<OuterCatalogResponse> getOuterCatalogsResponse() {
		return outerCatalogsResponse;
	}

	public void setOuterCatalogsResponse(List<OuterCatalogResponse> outerCatalogsResponse) {
		this.outerCatalogsResponse = outerCatalogsResponse;
	}
}
