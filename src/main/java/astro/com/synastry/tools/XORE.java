package astro.com.synastry.tools;

/**
 * Key decoder for the explanation texts. The bundled database holds plain text, so nothing is
 * decoded here: the text is handed back unchanged (null stays null).
 */
public class XORE {

    public static String decode(String text) {
        return text;
    }
}
