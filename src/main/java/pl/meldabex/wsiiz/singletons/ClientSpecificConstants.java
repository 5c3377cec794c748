package pl.meldabex.wsiiz.singletons;

/**
 * Klasa przechowująca stałe specyficzne dla klienta.
 */
@SuppressWarnings("JavadocReference")
public class ClientSpecificConstants {

    /** Identyfikator aplikacji. */
    public static final String APP_ID = "YOUR_APP_ID";

	/** url backendu; the setting wsiiz.backend.url points it at another portal. */
	public static final String BACKEND_URL = System.getProperty("wsiiz.backend.url", "https://campus.example/portal");
	
	/** url api backendu. */
	public static final String BACKEND_API_URL = BACKEND_URL + "/api.aspx";

	/** id nadawcy wiadomości Google Cloud Messaging. */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** Włącza moduł map i gier. */
    public static final Boolean EnableMapsAndGames = false;

    /** Włącza wybór typu użytkownika przy logowaniu. */
    public static final Boolean EnableUserTypeSelectionAtLogin = true;

    /** Domyślny typ użytkownika przy logowaniu. */
    public static final Integer DefaultUserTypeAtLogin = 0;

    /** Umożliwia tryb demo. */
    public static final Boolean AllowDemoMode = true;

    /** Niewyswietlaj kwoty salda i salda z odsetkami. */
    public static final Boolean hideBalance = false;

}
