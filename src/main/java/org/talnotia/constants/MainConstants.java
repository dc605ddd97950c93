package org.talnotia.constants;

public final class MainConstants {

    /**
     * Language names as the language list shows them, in the order of SUPPORTED_LOCALES.
     */
    public static final String[] SUPPORTED_LANGUAGES = {"Lietuvių", "English", "Русский"};
    public static final String[] SUPPORTED_LOCALES = {"lt", "en", "ru"};

    public static final String POLICY_URL = "https://privacy.taxiservice.example/privacy-policy";
}
