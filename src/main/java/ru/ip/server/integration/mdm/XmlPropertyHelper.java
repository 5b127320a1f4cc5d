package ru.ip.server.integration.mdm;

import org.w3c.dom.Element;

/**
 * Хелпер по извлечению свойств из xml
 *
 */
public class XmlPropertyHelper {
    /**
     * Возвращает признак того является ли тег тегом с расфильтрацией по свойству
     * 
     * @param tag - полный тег
     * @return признак того является ли тег тегом с расфильтрацией по свойству
     */
    public static boolean isTagLookingForAttribute(String tag){
        // A tag path is split on dots, and only its last segment is checked for a star, so in
        // "a*x.b" the star does not count and the tag is treated as a plain tag.
        return getLastTag(tag).contains("*");
    }

    /**
     * Возвращает тег без аттрибута
     * 
     * @param tag - полный тэг
     * @return тэг без аттрибута
     */
    public static String returnTagWithoutAttribute(String tag){
        // The path is cut at the first star in the whole string, so "Item.Prop*code" becomes
        // "Item.Prop". A path whose last segment has no star is returned unchanged.
        return  isTagLookingForAttribute(tag) 
                    ? tag.substring(
                        0, 
                        tag.indexOf("*")
                        )
                    : tag;
    }

    /**
     * Возвращает значение аттрибута текущего тега
     * 
     * @param element обрабатываемый тег
     * @param tag путь тега
     * @return значение аттрибута текущего тега
     */
    public static String getAttributeValue(Element element, String tag) {
        // The attribute name is the text after the last star in the last segment, so
        // "Item.Prop*code" reads the attribute "code".
        String propertyFromTag = getAttributeNameFromTag(tag);
        String attribute = element.getAttribute(propertyFromTag);
        // DOM getAttribute returns an empty string for a missing attribute, so here a missing
        // attribute and an empty one both become null.
        return attribute.isEmpty()
                ? null
                : attribute;
    }

    /**
     * Получает только последний тэг подтега из пути тега
     * @param tag - путь тега
     * @return подтег из пути тега
     */
    private static String getLastTag(String tag) {
        // If the path has no dots, split returns the whole path as its only element.
        String[] tagsNode = tag.split("\\.");
        return tagsNode[tagsNode.length - 1];
    }

    /**
     * Получает название аттрибута из пути тега
     * 
     * @param tag путь тега
     * @return название аттрибута из пути тега
     */
    static String getAttributeNameFromTag(String tag) {
        // For a segment with no star, the whole segment is used as the attribute name.
        String[] split = getLastTag(tag).split("\\*");
        return split[split.length - 1];
    }
}
