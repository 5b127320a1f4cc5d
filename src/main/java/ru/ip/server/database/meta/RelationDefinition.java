package ru.ip.server.database.meta;

/**
 * <p>Описание отношения (таблицы, представления и т.п.) из pg_class.
 * Хранит схему, имя, тип отношения и определение запроса для представлений.</p>
 */
public class RelationDefinition {
    /**
     * Both name parts are final and set by every constructor; relType and definition may stay null
     * until the setters are called.
     */
    private final String namespace;
    private final String relName;
    private Character relType;
    private String definition;

    public RelationDefinition(String namespace, String relName) {
        this.namespace = namespace;
        this.relName = relName;
    }

    /**
     * No validation: any of the four values may be null and is stored as given.
     */
    public RelationDefinition(String namespace, String relName, Character relType, String definition) {
        this.namespace = namespace;
        this.relName = relName;
        this.relType = relType;
        this.definition = definition;
    }

    /**
     * Парсит fullName по шаблону имя_схемы.имя_отношения
     *
     * @param fullName имя реляции в формате полного имени [namespace].[relname]
     */
    public RelationDefinition(String fullName) {
        // A null name or a name without a dot is rejected by the else branch below, so getFullName
        // never needs to guard against a missing separator.
        if (fullName != null && fullName.contains(".")) {
            // split drops trailing empty strings, so "public." yields one part and is rejected,
            // while ".users" yields an empty namespace and passes.
            String[] parts = fullName.split("\\.");
            // Names with more than one dot, such as "db.public.users", are rejected rather than
            // split on the first or last dot.
            if (parts.length != 2) {
                throw new IllegalArgumentException("can't parse relation fullName=".concat(fullName));
            }
            this.namespace = parts[0];
            this.relName = parts[1];
        } else {
            throw new IllegalArgumentException("can't parse relation fullName=" + fullName);
        }
    }

    public void setRelType(Character relType) {
        this.relType = relType;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    /**
     * Название схемы отношения.
     *
     * @return название схемы
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Название отношения.
     *
     * @return название отношения
     */
    public String getRelName() {
        return relName;
    }

    /**
     * Получить полное название отношения. Например: public.users
     *
     * @return полное название отношения в формате [namespace].[relname]
     */
    public String getFullName() {
        // Null parts print as "null", e.g. "null.users", when the two-argument constructor got
        // null.
        return namespace + "." + relName;
    }

    /**
     * Тип отношения.
     *
     * @return тип отношения
     */
    public Character getRelType() {
        return relType;
    }

    /**
     * Если {@link RelationDefinition#relType} имеет значение VIEW или MATERIALIZED_VIEW, то здесь хранится определение
     * запроса, который выбирает данные из вью.
     *
     * @return определение запроса для {@link RelationDefinition#relType} = VIEW или MATERIALIZED_VIEW
     */
    public String getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return "RelationDefinition{" +
                "namespace='" + namespace + '\'' +
                ", relName='" + relName + '\'' +
                ", relType=" + relType +
                ", definition='" + definition + '\'' +
                '}';
    }
}
