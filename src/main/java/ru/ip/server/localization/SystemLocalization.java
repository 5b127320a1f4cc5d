/*
 * Holds built-in message templates read from JSON, mapping a message code to a map from language
 * code to template text.
 */
package ru.ip.server.localization;

import java.util.Map;
import java.util.Optional;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.CommonUtils;

public class SystemLocalization {
    private Map<String, Map<String, String>> messages;

    public Map<String, Map<String, String>> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, Map<String, String>> messages) {
        this.messages = messages;
    }

    /**
     * Falls back to the default language's template when the requested one is null or empty. With
     * err mapped to {en: Error}, asking for ru returns Error when the default language is en. A
     * null messages map or an unknown code gives null.
     */
    public String getLocalizedMessageTemplate(String messageCode, String langCode) {
        String messageTemplate = Optional.ofNullable(messages)
                .map(m -> m.get(messageCode))
                .map(m -> m.get(langCode)).orElse(null);
        if (CommonUtils.isEmpty(messageTemplate)) {
            messageTemplate = Optional.ofNullable(messages)
                    .map(m -> m.get(messageCode))
                    .map(m -> m.get(SystemProperties.getInstance().getDefaultLanguage())).orElse(null);
        }

        return messageTemplate;
    }
}
