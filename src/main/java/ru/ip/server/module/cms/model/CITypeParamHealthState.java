/*
 * Lists the health indicators a parameter can take; each carries a text name equal to its constant
 * name.
 */
package ru.ip.server.module.cms.model;

/**
 * Список индикаторов здоровья в Хранилище мониторинга
 */
public enum CITypeParamHealthState
{
    OK("OK"),
    WARN("WARN"),
    ERROR("ERROR"),
    UNKNOWN("UNKNOWN");

    private final String name;

    CITypeParamHealthState(String inpName)
    {
        name = inpName;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Matching ignores case, so "warn" yields WARN. Null returns null, and any other unmatched
     * text throws IllegalArgumentException.
     */
    public static CITypeParamHealthState fromString(String text)
    {
        if (text == null)
        {
            return null;
        }
        for (CITypeParamHealthState item : CITypeParamHealthState.values())
        {
            if (text.equalsIgnoreCase(item.name))
            {
                return item;
            }
        }
        throw new IllegalArgumentException("No CITypeParamHealthState with text " + text + " found");
    }
}
