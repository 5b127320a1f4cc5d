/*
 * Distinguishes default from user view usage. fromString matches text ignoring case, returns null
 * for null and throws IllegalArgumentException for unknown text.
 */
package ru.ip.server.presentation;

public enum ViewUsageType
{
  DEFAULT("DEFAULT"),
  USER("USER");

  String name;

  ViewUsageType(String name)
  {
    this.name = name;
  }

  public static ViewUsageType fromString(String text)
  {
    if (text != null)
    {
      for (ViewUsageType record : ViewUsageType.values())
      {
        if (text.equalsIgnoreCase(record.name))
        {
          return record;
        }
      }
      throw new IllegalArgumentException("No ViewUsageType with text " + text + " found");
    }
    return null;
  }

  public String getName()
  {
    return this.name;
  }
}
