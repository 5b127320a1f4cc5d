/*
 * Binds one answer entry through JAXB field access: GID, ResultCode, the outer catalog responses,
 * and the description and result elements. Unlike the others, the XML names of description and
 * result are lower-case. An answer can be built from raw values or from an MDMResultCode.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Представляет ответ на сущность в экспортном пакете
 *
 */

@XmlRootElement(name = "ItemAnswer")
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemAnswer implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "GID")
	private String gid;
	@XmlElement(name = "ResultCode")
	private Integer resultCode;
	@XmlElement(name = "OuterCatalogsResponse")
	private OuterCatalogsResponse outerCatalogsResponse;
	@XmlElement(name = "description")
	private String description;
	@XmlElement(name = "result")
	private Boolean result;

	/**
	 * No-argument constructor that JAXB needs to instantiate the class.
	 */
	public ItemAnswer() {
	}
	
	/**
	 * Takes every field explicitly, including the catalog responses that the other constructor
	 * leaves out.
	 */
	public ItemAnswer(String gid, Integer resultCode, String description, Boolean result, OuterCatalogsResponse outerCatalogsResponse) { 
    	this.gid = gid;
    	this.resultCode = resultCode;
    	this.description = description;
    	this.result = result;
		this.outerCatalogsResponse = outerCatalogsResponse;
    }

	/**
	 * Copies code, description and result from the result code, and the outer catalog responses
	 * stay null. JAXB omits null fields by default, so no OuterCatalogsResponse element is written
	 * for such an answer.
	 */
	public ItemAnswer(String gid, MDMResultCode mdmResultCode) {
    	this.gid = gid;
		this.resultCode = mdmResultCode.getResultCode();
		this.description = mdmResultCode.getDescription(); 
		this.result = mdmResultCode.getResult();
    }
	
	public String getGid() {
		return gid;
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	
	public Integer getResultCode() {
		return resultCode;
	}
	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getResult() {
		return result;
	}
	public void setResult(Boolean result) {
		this.result = result;
	}

	public OuterCatalogsResponse getOuterCatalogsResponse() {
		return outerCatalogsResponse;
	}

	public void setOuterCatalogsResponse(OuterCatalogsResponse outerCatalogsResponse) {
		this.outerCatalogsResponse = outerCatalogsResponse;
	}
	
}
