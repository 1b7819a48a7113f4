package es.zensatia.amaltea.lfrfid.plugin.utils;

/**
 * Conversiones de las tramas del lector: bytes a hexadecimal, hexadecimal a texto y vuelta de una
 * cadena.
 */
public class ByteUtils {

    // Cada byte son dos dígitos hexadecimales en mayúsculas: {0x02, 0x3A} da "023A".
    public static String bytesToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF keeps a negative byte to two digits: (byte) 0xFF gives "FF", not a
            // sign-extended value.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    // Cada par de dígitos hexadecimales es un carácter: "4131" da "A1".
    public static String convertHexToString(String hex) {
        StringBuilder text = new StringBuilder();
        // A trailing odd digit is dropped: "413" gives "A".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /**
     * Reverses by character: "2D4" gives "4D2".
     */
    public static String rev(String data) {
        return new StringBuilder(data).reverse().toString();
    }
}
