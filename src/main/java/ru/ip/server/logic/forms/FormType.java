/*
 * Lists the form kinds with their stored text names and sorts them into groups: DETAILS, LIST and
 * SEARCH are entity forms, DASHBOARD and DASHBOARD_PARAM are dashboard forms. getEntityTypeId maps
 * each group to its type constant and returns null for CREATE and ACCOUNT.
 */
package ru.ip.server.logic.forms;

import ru.ip.server.EntityNameConstants;

//Перечисление типов форм
public enum FormType {
    CREATE("CREATE"),
    DETAILS("DETAILS"),
    SEARCH("SEARCH"),
    LIST("LIST"),
    DASHBOARD("DASHBOARD"),
    DASHBOARD_PARAM("DASHBOARD_PARAM"),
    ACCOUNT("ACCOUNT");

    private final String sqlName;

    FormType(String sqlName) {
        this.sqlName = sqlName;
    }
    
    public String getName() {
    	return sqlName;
    }
    
    /**
     * Matches the stored name case-insensitively; null gives null, while any other unmatched text
     * throws IllegalArgumentException.
     */
    public static FormType fromString(String text) {
        if (text != null) {
          for (FormType formType : FormType.values()) {
            if (text.equalsIgnoreCase(formType.sqlName)) {
              return formType;
            }
          }
          throw new IllegalArgumentException("No FormType with text " + text + " found");
        }
        return null;
      }

    public static Boolean isEntityForm(FormType formType) {
    	return formType == DETAILS || formType == LIST || formType == SEARCH;
    }
    
    public static Boolean isDashboardForm(FormType formType) {
    	return formType == DASHBOARD || formType == DASHBOARD_PARAM;
    }
    
    public static Integer getEntityTypeId(FormType formType) {
        if (isEntityForm(formType)) {
            return EntityNameConstants.ENTITYTYPE;
        } else if (isDashboardForm(formType)) {
            return EntityNameConstants.DASHBOARDTYPE;
        }
        return null;
    }
}
