package ru.ip.server.database;

import java.util.Collection;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.utils.CommonUtils;

/**
 * BindingUtils for setting parameters in JPA queries
 */
public class BindingUtils {

  private BindingUtils() {
  }

  /**
   * Setting parameters for JPA query
   *
   * @param bindingMap - binding parameters
   * @param query      - JPA query
   */
  public static void setBingingParameters(org.hibernate.query.Query query, Map<String, Object> bindingMap) {
    // A null or empty map leaves the query untouched, so any named parameter the query declares
    // stays unbound and fails when the query runs.
    if (bindingMap != null && !bindingMap.isEmpty()) {
      bindingMap.forEach((k, v) -> {
        // Dispatch order matters: typed wrappers are checked before Collection and String, so a
        // TypedValue holding a string is bound as given and never passes through toSystemCase.
        if (v instanceof TypedValue) {
          BindingUtils.setBindingParameter(query, k, ((TypedValue) v).getValue(), getHibernateType(((TypedValue) v).getDataType()));
        } else if (v instanceof TypedValueArray) {
          TypedValueArray typedValueArray = (TypedValueArray) v;
          // An empty TypedValueArray is bound as a single null of the element type instead of an
          // empty list, since setParameterList with no values would produce an empty IN list.
          if (!CommonUtils.isEmpty(typedValueArray.getValues())) {
            BindingUtils.setBindingListParameter(query, k, ((TypedValueArray) v).getValues(), getHibernateType(((TypedValueArray) v).getDataType()));
          } else {
            BindingUtils.setBindingParameter(query, k, null, getHibernateType(((TypedValueArray) v).getDataType()));
          }
        } else if (v instanceof Collection) {
          // Plain collections get no explicit type, so Hibernate infers it from the elements;
          // elements are passed as they are, with no case conversion.
          BindingUtils.setBindingListParameter(query, k, (Collection) v, null);
        } else if (v instanceof String) {
          // Bare strings are case-converted with toSystemCase before binding, so a string value
          // and a string inside a collection can be compared with different casing.
          BindingUtils.setBindingParameter(query, k, CommonUtils.toSystemCase((String) v), StandardBasicTypes.STRING);
        } else {
          BindingUtils.setBindingParameter(query, k, v, null);
        }
      });
    }
  }

  /**
   * Setting a single parameter for a JPA query.
   *
   * @param query - JPA query
   * @param name  - parameter name
   * @param value - parameter value
   * @param type  - parameter type
   */
  private static void setBindingParameter(org.hibernate.query.Query query, String name, Object value, org.hibernate.type.Type type) {
    // The parameter name is also passed through toSystemCase, so map keys must match the query's
    // parameter names after that conversion.
    if (type != null)
      query.setParameter(CommonUtils.toSystemCase(name), value, type);
    else
      query.setParameter(CommonUtils.toSystemCase(name), value);
  }

  /**
   * Setting parameters for a list of entries for a JPA query.
   *
   * @param query  - JPA query
   * @param name   - parameter name
   * @param values - list of parameter values
   * @param type   - parameter type
   */
  private static void setBindingListParameter(org.hibernate.query.Query query, String name, Collection values, org.hibernate.type.Type type) {
    if (type != null)
      query.setParameterList(CommonUtils.toSystemCase(name), values, type);
    else
      query.setParameterList(CommonUtils.toSystemCase(name), values);
  }

  /**
   * Getting the type of parameter for JPA query.
   *
   * @param dataType - system type.
   */
  public static org.hibernate.type.Type getHibernateType(SystemDataType dataType) {
    // BOOLEAN maps to NUMERIC_BOOLEAN, so booleans are bound as 0 or 1, not as a SQL boolean. Any
    // other data type, or null, returns null, and callers then let Hibernate infer the type.
    if (SystemDataType.INTEGER.equals(dataType))
      return StandardBasicTypes.INTEGER;
    else if (SystemDataType.DOUBLE.equals(dataType))
      return StandardBasicTypes.DOUBLE;
    else if (SystemDataType.STRING.equals(dataType))
      return StandardBasicTypes.STRING;
    else if (SystemDataType.BOOLEAN.equals(dataType))
      return StandardBasicTypes.NUMERIC_BOOLEAN;
    else if (SystemDataType.DATETIME.equals(dataType))
      return StandardBasicTypes.TIMESTAMP;
    else if (SystemDataType.TIME.equals(dataType))
      return StandardBasicTypes.TIME;
    else
      return null;
  }

}
