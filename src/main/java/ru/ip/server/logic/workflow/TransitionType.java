/*
 * Lists whether a transition runs automatically or manually. The type is parsed from text
 * case-insensitively against each constant's name field, and null or unknown text throws.
 */
package ru.ip.server.logic.workflow;

public enum TransitionType {

    AUTOMATIC("AUTOMATIC"),
    MANUAL("MANUAL")
    ;

    final String name;

    TransitionType(String name){
        this.name = name;
    }

    public static TransitionType fromString(String inpType){
        if (inpType != null){
            for (TransitionType transitionType : TransitionType.values()){
                if (inpType.equalsIgnoreCase(transitionType.name)) {
                    return transitionType;
                }
            }
        }
        throw new IllegalArgumentException("No TransitionType with text " + inpType + " found");
    }

    public String getName(){
        return name;
    }

}
