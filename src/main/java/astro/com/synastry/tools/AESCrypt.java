package astro.com.synastry.tools;

/**
 * Decryptor for the explanation column. The bundled database holds plain text, so nothing is
 * decrypted here: the key is ignored and the text is handed back as is (null stays null).
 */
public class AESCrypt {

    public static String decrypt(String key, String text) {
        return text;
    }
}
