/*
 * Display-based request for metadata, with a flag marking a request made from the form editor.
 */
package ru.ip.server.rest.v2.request;

public class MetadataRequest extends DisplayBasedRequest {

    /**
     * A primitive, so it is false rather than null when not set.
     */
    private boolean formEditor = false;

    public boolean isFormEditor() {
        return formEditor;
    }

    public void setFormEditor(boolean formEditor) {
        this.formEditor = formEditor;
    }
}
