/*
 * Carries the XML reply "SyncAnswer": status and result codes, an error flag, a description, a
 * message id and a list of ItemAnswer entries. The full constructor takes every value as given,
 * while the two code-based constructors derive them from an MDMStatusCode and an MDMResultCode.
 * Field access makes JAXB read and write the fields themselves, so the setters serve Java callers
 * only.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SyncAnswer")
@XmlAccessorType(XmlAccessType.FIELD)
public class SyncAnswer implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "statusCode")
	private Integer statusCode;
	@XmlElement(name = "resultCode")
	private Integer resultCode;
	@XmlElement(name = "error")
	private Boolean error;
	@XmlElement(name = "description")
	private String description;
	@XmlElement(name = "MessageId")
	private String messageId;
	@XmlElement(name = "ItemAnswer")
	private List<ItemAnswer> itemAnswers;

	public SyncAnswer() {
	}

	/**
	 * Copies each argument unchanged; a field left null is omitted from the marshalled XML.
	 */
	public SyncAnswer(Integer statusCode, Integer resultCode, Boolean error, String description, String messageId,
			List<ItemAnswer> itemAnswers) {
		this.statusCode = statusCode;
		this.resultCode = resultCode;
		this.error = error;
		this.description = description;
		this.messageId = messageId;
		this.itemAnswers = itemAnswers;
	}

	/**
	 * The description comes from the status code, and error is the inverse of the status's result,
	 * so a successful status gives error false. messageId and itemAnswers stay null and so are
	 * absent from the XML.
	 */
	public SyncAnswer(MDMStatusCode mdmStatusCode, MDMResultCode mdmResultCode) {
		this.statusCode = mdmStatusCode.getStatusCode();
		this.description = mdmStatusCode.getDescription();
		this.error = !mdmStatusCode.getResult();
		this.resultCode = mdmResultCode.getResultCode();
	}

	/**
	 * Unlike the two-code constructor, this one takes the description from the result code. When
	 * itemsCount is given and the description contains "%s", the count is substituted: "%s records
	 * saved" with 4 becomes "4 records saved". Only one format argument is passed, so the
	 * description may hold at most one format specifier.
	 */
	public SyncAnswer(MDMStatusCode mdmStatusCode, MDMResultCode mdmResultCode, String messageId,
			List<ItemAnswer> itemAnswers, Integer itemsCount) {
		this.statusCode = mdmStatusCode.getStatusCode();
		this.description = mdmResultCode.getDescription();
		this.error = !mdmStatusCode.getResult();
		this.resultCode = mdmResultCode.getResultCode();
		this.messageId = messageId;
		this.itemAnswers = itemAnswers;

		if (itemsCount != null) {
			if (this.description.contains("%s"))
				this.description = String.format(this.description, itemsCount);
		}
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public Integer getResultCode() {
		return resultCode;
	}

	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}

	public Boolean getError() {
		return error;
	}

	public void setError(Boolean error) {
		this.error = error;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public List<ItemAnswer> getItemAnswers() {
		return itemAnswers;
	}

	public void setItemAnswers(List<ItemAnswer> itemAnswers) {
		this.itemAnswers = itemAnswers;
	}

	/**
	 * Includes the item answers through each ItemAnswer's own toString.
	 */
	@Override
	public String toString() {
		return "SyncAnswer [statusCode=" + statusCode + ", resultCode=" + resultCode + ", error=" + error
				+ ", description=" + description + ", messageId=" + messageId + ", itemAnswers=" + itemAnswers + "]";
	}
}
