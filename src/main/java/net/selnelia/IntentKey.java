/*
 * Defines the string keys under which activities pass note, category, store and article ids as
 * intent extras.
 */
package net.selnelia;

public class IntentKey {

    /** Intent extra keys */
    public static final String NOTE_ID = "NOTE_ID";

    public static final String CAT_ID = "CATEGORY_ID";

    public static final String STORE_ID = "STORE_ID";

    public static final String ARTICLE_ID = "ARTICLE_ID";


}
