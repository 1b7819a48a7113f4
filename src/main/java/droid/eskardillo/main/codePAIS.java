package droid.eskardillo.main;

import android.content.Context;
import android.content.res.Resources;

import droid.eskardillo.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static lookup table from a 4-character code prefix to its replacement, filled from the bundled
 * "codepais" raw resource.
 */
public class codePAIS {

	public static Hashtable<String, String> codePAIS = new Hashtable<String, String>();
	
	/**
	 * Only 16-character codes are converted. The "#" marker anchors the replacement to the start
	 * of the string. Example: with "ABCD" mapped to "57", "ABCD123456789012" becomes
	 * "57123456789012". Any other "#" in the code is also removed.
	 */
	public static String convert(String code) {
		if (code.length() == 16) {
			String prefix = code.substring(0, 4);
			if (codePAIS.containsKey(prefix)) {
				String st = codePAIS.get(prefix);
				code = ("#" + code).replace("#" + prefix, st).replace("#", "");
			}
		}
		return code;
	}
	
	public static void init(Context ctx) {
		prepareData(ctx);
	}

	/**
	 * The table is cleared only when the file exists, so a missing file keeps the previous
	 * contents. The first line is treated as a header and not stored. The file is deleted after a
	 * successful read.
	 */
	private static void loadData(String fileDataname, String spliter) {
		File f = new File(fileDataname);
		if (f.exists()) {
			// limpia el buffer
			codePAIS.clear();
			// cargamos la informacion desde el archivo de base de datos
			FileInputStream arch;
			InputStreamReader inSR;
			BufferedReader buffer;
			String s, s2;
			boolean StreamEnd = false;
			int inChar;
			try {
				arch = new FileInputStream(f);
				inSR = new InputStreamReader(arch);
				buffer = new BufferedReader(inSR);
				// vamos a revisar si el archivo tiene encabezado de UTF o UNICODE
				inChar = buffer.read();
				// The first character is read separately to detect a UTF or Unicode header. In
				// both branches the first line is consumed as the header.
				if (inChar < 255) {
					// se conserva el caracter leido
					s = buffer.readLine();
					// unimos ambas líneas
					s = ((char) inChar) + s;
				} else {
					// se carga la primera linea
					s = buffer.readLine();
				}
				// ahora cargamos los codigos desde el buffer
				do {
					// obtenemos la linea
					s2 = buffer.readLine();
					if (s2 != null) {
						// reemplazamos ciertas cosas para uniformar la lectura
						s2 = s2.replace(spliter, spliter + " ");
						// reemplaza las comas por puntos
						s2 = s2.replace(",", ".");
						// procesamos la linea
						String[] splits = s2.split(spliter);
						// Column 1 is the key and column 2 the replacement. Both are trimmed to
						// drop the spaces added above.
						codePAIS.put(splits[1].trim(), splits[2].trim());
					} else {
						StreamEnd = true;
					}
				} while (!StreamEnd);
				Runtime.getRuntime().gc();
				// cierra los catálogos de datos
				buffer.close();
				inSR.close();
				// por último eliminamos el archivo
				if (f.exists()) {
					f.delete();
				}
			} catch (IOException err) {
			}
		}
	}
	
	private static void prepareData(Context ctx) {
		// verifica que exista el recurso
		Resources res = ctx.getResources();
		// se verifica si el recurso existe si es asi se extrae sino se crea el
		// libro basico
		int resId = res.getIdentifier("codepais", "raw", ctx.getPackageName());
		// como el valor regresado es diferente de cero quiere decir que pudo
		// crear al recurso
		if (resId != 0) {
			InputStream is;
			// se necesita extraer lo almacenado en el recurso e ingresarlo a la base de datos
			// abre el recurso como inputstream
			is = res.openRawResource(resId);
			// The finally block loads the data even if extraction fails. loadData does nothing if
			// the text file was not produced.
			try {
				// se procede a crear el conteniendo del archivo
				unzip(is, new File(kerkusUtil.getProyectpathName(res.getString(R.string.DownloadPath))));
			} finally {
				// y por ultimo se carga el contenido anexo al libro
				loadData(kerkusUtil.getProyectpathName(res.getString(R.string.DownloadPath))+"codepais.txt", "\t");
			}
		}
	}
	
	/**
	 * Writes every non-directory entry under targetDirectory by its entry name. IO errors end the
	 * extraction silently.
	 */
	private static void unzip(InputStream is, File targetDirectory) {
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
			int bufferOutputSize = 2048;
			zis = new ZipInputStream(is);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(targetDirectory, ze.getName());
				// los directorios no se extraen
				if (!ze.isDirectory()) {
					byte[] bytesIn = new byte[bufferOutputSize];
					fos = new FileOutputStream(file);
					BufferedOutputStream bos = new BufferedOutputStream(fos, bytesIn.length);
					int read = 0;
					while ((read = zis.read(bytesIn, 0, bytesIn.length)) != -1) {
						bos.write(bytesIn, 0, read);
					}
					bos.flush();
					bos.close();
					fos.flush();
					fos.close();
				}
				zis.closeEntry();
			}

		} catch (IOException e) {
		} finally {
			if (zis != null)
				try {
					zis.close();
				} catch (IOException e) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
	}

}
