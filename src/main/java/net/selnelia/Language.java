/*
 * Lists the languages that ship with starter data, each with a flag drawable and a display label,
 * plus NO_LANG for an empty database. Lookups match codes against the constant names without
 * regard to case.
 */
package net.selnelia;

public enum Language {
    EN(R.drawable.flag_us, "English"),
    SV(R.drawable.flag_se, "Swedish"),
    FR(R.drawable.flag_fr, "French"),
    ES(R.drawable.flag_es, "Spanish"),
    DE(R.drawable.flag_de, "German"),
    NO_LANG(R.drawable.flag_no_lang, "I want to start with an empty database.");

    private int iconResource;

    private String label;

    Language(int iconResource, String label) {
        this.iconResource = iconResource;
        this.label = label;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getLabel() {
        return label;
    }
    
    /**
     * Example: "fr" gives FR, while an unknown code such as "pt" gives EN.
     */
    public static Language getOrFallback(String lang) {
        Language language;
        try{
            language = valueOf(lang.toUpperCase());
        }
        catch(IllegalArgumentException e) {
            language = EN;
        }
        return language;                        
    }
    
    /**
     * Also returns true for "no_lang", since any constant name matches.
     */
    public static boolean isSupported(String lang) {
        try{
            valueOf(lang.toUpperCase());
            return true;
        }
        catch(IllegalArgumentException e) {}
        return false;                      
    }
    
}
