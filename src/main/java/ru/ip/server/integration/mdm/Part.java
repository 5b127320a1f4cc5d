/*
 * Holds one section of a multipart body as a header map keyed by lowercased names plus its raw
 * text content. parse splits the text at the first blank line into a header block and content.
 * Each header line goes through addContentProperty, and getProperty and getFieldName then read the
 * headers case-insensitively. getFieldName takes the name parameter from Content-Disposition.
 */
package ru.ip.server.integration.mdm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.util.ParameterParser;

public class Part {
    
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    
    /**
     * addContentProperty stores keys trimmed and lowercased, but the two-argument constructor
     * stores the given map as is.
     */
    private Map<String, String> contentPropertis = new HashMap<>();
    private String content;
    
    
    public Part() {
    }
    
    public Part(Map<String, String> contentPropertis, String content) {
        this.contentPropertis = contentPropertis;
        this.content = content;
    }
    
    public Map<String, String> getContentPropertis() {
        return contentPropertis;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    /**
     * The lookup name is lowercased, so "Content-Type" finds "content-type"; entries passed in
     * through the constructor match only if their keys are already lowercase.
     */
    public String getProperty(String propertyName) {
        return contentPropertis.get(propertyName.toLowerCase());
    }
    
    /**
     * Parses the Content-Disposition parameters separated by ';' with lowercased names, and
     * returns the trimmed value of the name parameter.
     */
    public String getFieldName() {
        String contentDisposition = getProperty(CONTENT_DISPOSITION);
        if(contentDisposition == null) {
            return null;
        }
        ParameterParser parser = new ParameterParser();
        parser.setLowerCaseNames(true);
        Map<String, String> params = parser.parse(contentDisposition, ';');
        return params.get("name").trim();
    }
    
    /**
     * The line is split at every colon and kept only when exactly two pieces result.
     * "Content-Type: text/xml" is kept, but a value containing a further colon, or a line without
     * any colon, is ignored.
     */
    private void addContentProperty(String propertyString) {
        if(propertyString == null || !propertyString.contains(":")) {
            return;
        }
        
        String[] parts = propertyString.split(":");
        
        if(parts.length == 2) {
            addContentProperty(parts[0], parts[1]);
        }
    }
    
    public void addContentProperty(String key, String value) {
        if(key == null) {
            return;
        }
        
        // The map may be null after the two-argument constructor was given null.
        if(contentPropertis == null) {
            contentPropertis = new HashMap<>();
        }
        
        // Key and value are trimmed, so a trailing CR on a header line is removed; a repeated key
        // overwrites the earlier value.
        contentPropertis.put(key.trim().toLowerCase(), value.trim());
    }
    
    
    /**
     * Splits headers from body at the first blank line; LF and CRLF line endings are accepted.
     * Input without a blank line yields null.
     */
    public static Part parse(String partString) {
        
        if(partString == null) {
            return null;
        }
        
        // The limit of 2 keeps any later blank lines inside the content.
        String[] contents = partString.split("\r?\n\r?\n", 2);
        if(contents.length != 2){
            return null;
        }
        
        Part part = new Part();
        part.setContent(contents[1]);
        
        // The header block is split on LF only; any CR left at a line end is removed by the
        // trimming in addContentProperty.
        List<String> contentProps = Arrays.asList(contents[0].split("\n"));
        contentProps.forEach(part::addContentProperty);
        
        return part;
    }
    
    @Override
    public String toString() {
        return "Part [contentPropertis=" + contentPropertis + ", content=" + content + "]";
    }
    
    
}
