package es.cyrivia.amaltea.lfrfid.plugin;

import es.zensatia.amaltea.lfrfid.plugin.utils.ByteUtils;
import es.zensatia.amaltea.lfrfid.plugin.utils.RFIDUtils;

import java.math.BigInteger;

/**
 * Descodifica lo que lee serial_native del lector LF RFID de los terminales antiguos, con la regla
 * de LFUtil: código de país + código de 12 dígitos. Guarda lo recibido hasta tener la trama entera.
 */
public class LFRFIDUtil {

	private static final LFRFIDUtil instance = new LFRFIDUtil();
	private final StringBuilder trama = new StringBuilder();

	public static LFRFIDUtil getInstance() {
		return instance;
	}

	public synchronized void reset() {
		trama.setLength(0);
	}

	/**
	 * Devuelve el número del chip, o null mientras la trama no tenga sus 14 caracteres o si no
	 * es hexadecimal.
	 */
	public synchronized String processSerial(byte[] buf) {
		// Bytes are turned into hex and back into characters, then appended, so a frame split
		// across several reads is joined.
		trama.append(ByteUtils.convertHexToString(ByteUtils.bytesToHexString(buf)));
		if (trama.length() < 14) {
			return null;
		}
		// Caracteres 1..10 al revés: el código; 11..13 al revés: el país.
		String code = ByteUtils.rev(trama.substring(1, 11));
		String country = ByteUtils.rev(trama.substring(11, 14));
		// The buffer is cleared before validation, so a bad frame and any characters after the
		// first 14 are dropped.
		reset();
		if (!RFIDUtils.isHexadecimal(code) || !RFIDUtils.isHexadecimal(country)) {
			return null;
		}
		String strCode = new BigInteger(code, 16).toString(10);
		// For example, code "00000004D2" is 1234 and becomes "000000001234". Country "2D4" is 724,
		// which gives "724000000001234".
		while (strCode.length() < 12) {
			strCode = "0" + strCode;
		}
		return new BigInteger(country, 16).toString(10) + strCode;
	}
}
