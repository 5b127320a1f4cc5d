/*
 * Immutable pair of a Hibernate type name and a Java class name, both held as plain strings.
 */
package ru.ip.server.common;

public class HibernateJavaMapping {

    private final String hibernateType;
    private final String javaType;

    HibernateJavaMapping(String hibernateType, String javaType) {
        this.hibernateType = hibernateType;
        this.javaType = javaType;
    }

    /**
     * For types where Hibernate and Java share a name, such as java.lang.Integer, both fields get
     * the same string.
     */
    HibernateJavaMapping(String commonType) {
        this.hibernateType = commonType;
        this.javaType = commonType;
    }

    public String getHibernateType() {
        return hibernateType;
    }

    public String getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return "[hibernateType=" + hibernateType + ", javaType=" + javaType + "]";
    }
}
