/*
 * JAXB-bound root element Message carrying a message identifier and its Items. Because access is
 * by field, the XML elements MessageID and Items map straight onto the private fields, and the
 * getters play no part in binding.
 */
package ru.ip.server.integration.mdm.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "Message")
@XmlAccessorType(XmlAccessType.FIELD)
public class Message implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "MessageID")
	private String messageId;
	
	@XmlElement(name = "Items")
	private Items items;

	/**
	 * JAXB needs this no-argument constructor to create the object before it fills the fields
	 * during unmarshalling.
	 */
	public Message() { } 
	
	public Message(String messageId, Items items) {
		this.messageId = messageId;
		this.items = items;
	}

	public String getMessageId() {
		return messageId;
	}

	public Items getItems() {
		return items;
	}
	
	@Override
	public String toString() {
		return "Message [messageId=" + messageId + ", \nitems=\n" + StringUtils.join(items, "\n") + "]";
	}
	
	
}
