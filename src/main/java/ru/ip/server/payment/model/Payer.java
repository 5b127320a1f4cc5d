/*
 * Holds a payer's details bound from JSON, where each property's camel-case JSON name differs from
 * the Java field it fills. Getters expose the fields one at a time. isLegalType classifies the
 * payer by its type string. getFieldsMap copies every instance field into a map keyed by Java
 * field names, so that map's keys do not match the JSON names.
 */
package ru.ip.server.payment.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.logging.Log;

public class Payer {

    private static final Log log = Log.getLogger(Payer.class);
    /**
     * Compared case-sensitively with payer_type, so any other spelling, including a capitalised
     * one, counts as not legal.
     */
    private static final String LEGAL_PAYER_TYPE = "legal";

    @JsonProperty(value = "workspaceId", required = true)
    private Integer workspaceid;

    @JsonProperty(value = "payerType", required = true)
    private String payer_type;

    @JsonProperty(value = "displayName", required = true)
    private String displayname;

    @JsonProperty(value = "eMail", required = true)
    private String email;

    @JsonProperty("inn")
    private String inn;

    @JsonProperty("kpp")
    private String kpp;

    @JsonProperty("legalAddress")
    private String legal_address;

    @JsonProperty("bankName")
    private String bank_name;

    @JsonProperty("bic")
    private String bic;

    @JsonProperty("accountNumber")
    private String acount_number;

    @JsonProperty("correspondentAccount")
    private String correspondent_account;

    public Integer getWorkspaceid() {
        return workspaceid;
    }

    public String getPayer_type() {
        return payer_type;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getEmail() {
        return email;
    }

    public String getInn() {
        return inn;
    }

    public String getKpp() {
        return kpp;
    }

    public String getLegal_address() {
        return legal_address;
    }

    public String getBank_name() {
        return bank_name;
    }

    public String getBic() {
        return bic;
    }

    public String getAccount_number() {
        return acount_number;
    }

    public String getCorrespondent_account() {
        return correspondent_account;
    }

    /**
     * payer_type must be non-null here, because equals is called on it; a payer bound without
     * payerType throws NullPointerException.
     */
    public boolean isLegalType() {
        return payer_type.equals(LEGAL_PAYER_TYPE);
    }

    public Map<String, Object> getFieldsMap() {
        Map<String, Object> fields = new HashMap<>();
        // Keys are Java field names such as payer_type or acount_number, not the JSON names.
        // Static fields such as the logger and the legal-type constant are skipped, and fields
        // that hold null still appear as null values.
        for (Field field : getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    fields.put(field.getName(), field.get(this));
                } catch (Exception exception) {
                    log.error(String.format("Payer.getFieldsMap: %s: %s", field.getName(), exception.getMessage()));
                }
            }
        }
        return fields;
    }
}
