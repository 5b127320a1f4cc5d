/*
 * JAXB-bound sacDocument element describing a document: identifiers, names, workflow step, type,
 * file and an author. Field access means XML reads and writes the raw fields. As a result,
 * publication_date travels as a plain string, while the Java accessors convert it to and from
 * Timestamp.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CastUtils;

@XmlRootElement(name = "sacDocument")
@XmlAccessorType(XmlAccessType.FIELD)
public class SacDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	public SacDocument() {}

	@XmlElement(name = "documentid")
	private String documentId;
	@XmlElement(name = "shortname")
	private String shortName;
	@XmlElement(name = "displayname")
	private String displayname;
	/**
	 * Stored as text in the XML form. getPublicationDate and setPublicationDate are the only
	 * places it is converted, and JAXB bypasses both.
	 */
	@XmlElement(name = "publication_date")
	private String publicationDate;
	@XmlElement(name = "workflowstepname")
	private String workflowStepName;
	@XmlElement(name = "doctype")
	private String docType;
	@XmlElement(name = "author")
	private SacPerson author;
	@XmlElement(name = "docfile")
	private String docFile;

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getDisplayName() {
		return displayname;
	}

	public void setDisplayName(String dispalyName) {
		this.displayname = dispalyName;
	}

	/**
	 * Parses the stored string through CastUtils.getTimestampValue on every call instead of
	 * caching a Timestamp.
	 */
	public Timestamp getPublicationDate() {
		return CastUtils.getTimestampValue(publicationDate);
	}

	/**
	 * Formats with the pattern yyyy-MM-dd, which has no time fields, so the time of day in the
	 * given Timestamp is lost on a set followed by a get.
	 */
	public void setPublicationDate(Timestamp publicationDate) {
		this.publicationDate = DataFormatUtils.formatDateTime(publicationDate, "yyyy-MM-dd");
	}


	public String getWorkflowStepName() {
		return workflowStepName;
	}

	public void setWorkflowStepName(String workflowStepName) {
		this.workflowStepName = workflowStepName;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public SacPerson getAuthor() {
		return author;
	}

	public void setAuthor(SacPerson author) {
		this.author = author;
	}

	/**
	 * Convenience overload that replaces the author with a new SacPerson built from the full name
	 * and login name.
	 */
	public void setAuthor(String fullName, String loginName) {
		this.author = new SacPerson(fullName, loginName);
	}

	public String getDocFile() {
		return docFile;
	}

	public void setDocFile(String docFile) {
		this.docFile = docFile;
	}

}
