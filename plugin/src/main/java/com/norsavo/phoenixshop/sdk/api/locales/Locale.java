/*
 * Pairs a short language prefix with a display name, and offers shared constants for common
 * languages. Lombok generates a getter for each field, and there are no setters, so a locale keeps
 * the values its constructor stored. The class defines no equals or hashCode, so two separately
 * built instances with the same prefix are different objects; code that compares locales should
 * use these constants.
 */
package com.norsavo.phoenixshop.sdk.api.locales;

import lombok.Getter;

/**
 * Represents a locale label and designator.
 */
@Getter
public class Locale {
    /**
     * Each constant pairs a two-letter ISO 639 code with an English display name, for example
     * prefix "en" with name "English".
     */
    public final static Locale ENGLISH = new Locale("en", "English");
    public final static Locale SPANISH = new Locale("es", "Spanish");
    public final static Locale FRENCH = new Locale("fr", "French");
    public final static Locale GERMAN = new Locale("de", "German");
    public final static Locale ITALIAN = new Locale("it", "Italian");
    public final static Locale PORTUGUESE = new Locale("pt", "Portuguese");
    public final static Locale DUTCH = new Locale("nl", "Dutch");
    public final static Locale RUSSIAN = new Locale("ru", "Russian");
    /**
     * Only the display name marks the simplified script, because the prefix "zh" alone does not
     * name a script.
     */
    public final static Locale CHINESE = new Locale("zh", "Chinese (Simplified)");
    public final static Locale JAPANESE = new Locale("ja", "Japanese");
    public final static Locale KOREAN = new Locale("ko", "Korean");
    public final static Locale ARABIC = new Locale("ar", "Arabic");
    public final static Locale HINDI = new Locale("hi", "Hindi");
    public final static Locale TURKISH = new Locale("tr", "Turkish");
    public final static Locale POLISH = new Locale("pl", "Polish");
    public final static Locale SWEDISH = new Locale("sv", "Swedish");
    public final static Locale NORWEGIAN = new Locale("no", "Norwegian");
    public final static Locale FINNISH = new Locale("fi", "Finnish");
    public final static Locale DANISH = new Locale("da", "Danish");
    public final static Locale GREEK = new Locale("el", "Greek");
    public final static Locale HUNGARIAN = new Locale("hu", "Hungarian");
    public final static Locale THAI = new Locale("th", "Thai");
    public final static Locale HEBREW = new Locale("he", "Hebrew");
    public final static Locale CZECH = new Locale("cs", "Czech");
    public final static Locale ROMANIAN = new Locale("ro", "Romanian");
    public final static Locale UKRAINIAN = new Locale("uk", "Ukrainian");
    public final static Locale VIETNAMESE = new Locale("vi", "Vietnamese");
    public final static Locale INDONESIAN = new Locale("id", "Indonesian");
    public final static Locale MALAY = new Locale("ms", "Malay");

    private String prefix;
    private String name;

    /**
     * Constructs a {@code Locale} with the specified prefix and name.
     *
     * @param prefix the ISO 639 language code
     * @param name the locale name
     */
    public Locale(String prefix, String name) {
        // Neither argument is checked, so a null or empty prefix or name is stored as given.
        this.prefix = prefix;
        this.name = name;
    }
}
