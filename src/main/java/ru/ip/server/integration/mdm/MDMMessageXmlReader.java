/*
 * Turns an incoming MDM XML message into an MDMMessage. The string is unmarshalled into the
 * Message model by XmlConverter, then each item becomes an MDMItem holding its gid, its first
 * outer catalog id and a map of properties keyed by type and id. How a property value is read
 * depends on its value type. SIMPLE keeps a scalar value, and ENUM keeps the string plus a
 * reference holding only a table name and a name. Any other type that has a ref keeps a full
 * reference with gid and its first external catalog id.
 */
package ru.ip.server.integration.mdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.integration.mdm.model.ExtCatalog;
import ru.ip.server.integration.mdm.model.MDMItem;
import ru.ip.server.integration.mdm.model.MDMMessage;
import ru.ip.server.integration.mdm.model.MDMProperty;
import ru.ip.server.integration.mdm.model.MDMReference;
import ru.ip.server.integration.mdm.model.Message;
import ru.ip.server.integration.mdm.model.OuterCatalog;
import ru.ip.server.integration.mdm.model.OuterCatalogs;
import ru.ip.server.integration.mdm.model.PropertyValueType;
import ru.ip.server.integration.mdm.model.RefLIDs;
import ru.ip.server.integration.mdm.model.Value;
import ru.ip.server.integration.mdm.model.ValueRef;
import ru.ip.server.logging.Log;

public class MDMMessageXmlReader {
    
    private static Log log = Log.getLogger(MDMMessageXmlReader.class);
    
    private MDMMessageXmlReader() {
    }
    
    public static MDMMessage parseMDMMessage(String xmlMessageString) {
        
        // The XML string is unmarshalled into the generated Message model before any mapping.
        Message message = XmlConverter.xmlString2Class(xmlMessageString, Message.class);
        
        // The message id is kept, and the item list is filled below in document order.
        MDMMessage mdmMessage = new MDMMessage(message.getMessageId(), new ArrayList<>());
        
        message.getItems().getItems().forEach(item -> {
            
            // Keys have the form type@#@id, so a property of type "T" with id "5" lands under
            // "T@#@5"; a later property with the same type and id replaces the earlier one.
            Map<String, MDMProperty> fields = new HashMap<>();
            
            item.getProperties().forEach(property -> {
                MDMProperty mdmProperty = new MDMProperty();
                mdmProperty.setPropertyId(property.getPropertyId());
                mdmProperty.setPropertyName(property.getPropertyName());
                mdmProperty.setPropertyType(property.getPropertyType());
                // The value type is recorded even when the value itself is absent, in which case
                // no simple value or reference is set.
                mdmProperty.setPropertyValueType(property.getPropertyValue().getType());
                
                Value value = property.getPropertyValue().getValue();
                if (value != null) {
                    
                    PropertyValueType valueType = property.getPropertyValue().getType();
                    
                    // The first non-null among string, boolean and date-time is stored, checked in
                    // that order. If none is set, only a warning is logged and the property has no
                    // simple value.
                    if (valueType == PropertyValueType.SIMPLE) {
                        if (value.getValueString() != null) {
                            mdmProperty.setPropertySimpleValue(value.getValueString());
                        } else if (value.getValueBoolean() != null) {
                            mdmProperty.setPropertySimpleValue(value.getValueBoolean());
                        } else if (value.getValueDateTime() != null) {
                            mdmProperty.setPropertySimpleValue(value.getValueDateTime());
                        } else {
                            log.warn("Empty value: " + value);
                        }
                        
                        
                    } else if (valueType == PropertyValueType.ENUM) {
                        
                        mdmProperty.setPropertySimpleValue(value.getValueString());
                        
                        // An enum reference gets only a table name and a name; its gid and
                        // external catalog id stay null.
                        MDMReference mdmReference = new MDMReference(property.getPropertyValue().getTableName(), null, property.getPropertyValue().getName(), null);
                        mdmProperty.setReference(mdmReference);
                        
                    } else if (value.getValueRef() != null) {
                        
                        // This branch serves any value type other than SIMPLE and ENUM, and only
                        // when a ref is present.
                        ValueRef valueRef = value.getValueRef();
                        
                        // Each step yields null when its part is missing, so a ref without LIDs
                        // still produces a reference with a null catalog id; only the first LID is
                        // used.
                        String extCatalogId = Optional.ofNullable(valueRef)
                                .map(ValueRef::getRefLIDs)
                                .map(RefLIDs::getRefLIDs)
                                .map(l -> l.get(0))
                                .map(ExtCatalog::getId)
                                .orElse(null);
                        
                        MDMReference mdmReference = new MDMReference(valueRef.getTableName(), valueRef.getGid(), valueRef.getName(), extCatalogId);
                        
                        mdmProperty.setReference(mdmReference);
                        
                    }
                }
                // key is "<propertyType>@#@<propertyId>"
                fields.put(mdmProperty.getPropertyType() + "@#@" + mdmProperty.getPropertyId(), mdmProperty);
            });
            
            MDMItem mdmItem = new MDMItem();
            mdmItem.setGid(item.getGid());
            mdmItem.setPropertyMap(fields);
            
            // Only the first outer catalog counts; the id is null when the item has none.
            mdmItem.setOuterCatalogId(Optional.ofNullable(item.getOuterCatalogs())
                    .map(OuterCatalogs::getOuterCatalogs)
                    .map(l -> l.get(0))
                    .map(OuterCatalog::getId)
                    .orElse(null));
            mdmMessage.getItems().add(mdmItem);
        });
        
        return mdmMessage;
    }
    
    
}
