package ru.ip.server.integration.mdm.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper for the repeated Item elements of a message. It is iterable, so Message.toString lists
 * the items one per line.
 */
@XmlRootElement(name = "Items")
@XmlAccessorType(XmlAccessType.FIELD)
public class Items implements Serializable, Iterable<Item> {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when the XML has no Item children.
	 */
	@XmlElement(name = "Item")
	private List<Item> items;

	/**
	 * No-argument constructor used by JAXB on unmarshalling.
	 */
	public Items() { }

	public List<Item> getItems() {
		return items;
	}

	@Override
	public Iterator<Item> iterator() {
		// The null check lets a for-each loop and toString run on a message with no items.
		return items == null ? Collections.emptyIterator() : items.iterator();
	}
}
