package pl.meldabex.wsiiz.model;

/**
 * Pojedynczy element informacji profilu.
 */
public class ProfileInfoElement {

    /** Nazwa informacji. */
    public String Name;

    /** Wartość informacji. */
    public String Value;

    /**
     * Both values are stored as given, without null checks.
     */
    public ProfileInfoElement(String attrName, String attrValue) {
        Name = attrName;
        Value = attrValue;
    }
}
