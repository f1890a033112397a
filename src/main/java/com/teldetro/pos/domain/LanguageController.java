package com.teldetro.pos.domain;

import java.util.Locale;

/**
 * Holds the language of the running process; LocaleHelper keeps the stored choice.
 */
public class LanguageController {

    private static LanguageController instance;

    public static LanguageController getInstance() {
        if (instance == null) {
            instance = new LanguageController();
        }
        return instance;
    }

    public void setLanguage(String lang) {
        Locale.setDefault(new Locale(lang));
    }
}
