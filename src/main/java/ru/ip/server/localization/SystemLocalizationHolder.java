/*
 * Loads SystemLocalization templates from the defaultSystemLocalization.json resource with Jackson
 * on first request and reuses them afterwards.
 */
package ru.ip.server.localization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.SystemUtils;
import ru.ip.server.logging.Log;

public class SystemLocalizationHolder {
    private static final String DEFAULT_LOCALIZATION_FILE_NAME = "defaultSystemLocalization.json";

    private static final Log log = Log.getLogger(SystemLocalizationHolder.class);

    private static SystemLocalization instance;

    private SystemLocalizationHolder() {
    }

    /**
     * Initialization runs only while the instance is null. After a failed load the instance is an
     * empty SystemLocalization, so no retry happens and every template lookup returns null.
     */
    public static SystemLocalization getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    private static void initialize() {
        try {
            String jsonString = SystemUtils.getResourceFileAsString(DEFAULT_LOCALIZATION_FILE_NAME);

            ObjectMapper objectMapper = new ObjectMapper();
            instance = objectMapper.readValue(jsonString, new TypeReference<SystemLocalization>(){});

        } catch (Exception e) {
            log.error("Failed initialize SystemLocalization from file " + DEFAULT_LOCALIZATION_FILE_NAME, e);
            instance = new SystemLocalization();
        }
    }
}
