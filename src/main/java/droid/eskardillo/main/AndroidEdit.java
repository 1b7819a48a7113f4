package droid.eskardillo.main;

import droid.eskardillo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Keeps name/value settings in memory in file order and stores them one per line as name=encoded
 * value, with values passed through kerkusUtil.Encode64 on save and Decode64 on load.
 */
public class AndroidEdit {

	// definiciones internas
	private ArrayList<ItemAE> _ListElementos;
	/**
	 * The path is the DataComunPath project path with v appended directly, with no separator
	 * added.
	 */
	private String _FileName;

	/**
	 * Loads the settings file, then fills in defaults for missing or empty entries. The file is
	 * written back only when a default was added.
	 */
	public AndroidEdit(String v) {
		boolean vAdd = false;
		_FileName = kerkusUtil.getProyectpathName(kerkusUtil.getString(R.string.DataComunPath)) + 
				    v;
		// carga las variables
		_ListElementos = LoadVariables(_FileName);
		// Ahora agregamos algunas variables que no estan definidas
		if (isVar("ftp.server") == false || getVar("ftp.server").equals("")) {
			setVar("ftp.server", kerkusUtil.Decode64(kerkusUtil.getString(R.string.ftp_host)));
			vAdd = true;
		}
		if (isVar("ftp.user") == false || getVar("ftp.user").equals("")) {
			setVar("ftp.user", kerkusUtil.Decode64(kerkusUtil.getString(R.string.ftp_user)));
			vAdd = true;
		}
		if (isVar("ftp.pass") == false || getVar("ftp.pass").equals("")) {
			setVar("ftp.pass", kerkusUtil.Decode64(kerkusUtil.getString(R.string.ftp_pass)));
			vAdd = true;
		}
		// Only the presence of gmail.user is checked, so a stored empty value is kept. gmail.pass
		// is always reset together with it.
		if (isVar("gmail.user") == false) {
			setVar("gmail.user", "");
			setVar("gmail.pass", "");
			vAdd = true;
		}
		// gmail.port and gmail.auth are overwritten whenever gmail.host is missing or empty, even
		// if they already had values.
		if (isVar("gmail.host") == false || getVar("gmail.host").equals("")) {
			setVar("gmail.host", kerkusUtil.Decode64("alNMa2o9ZUxBZ2ohZlM"));
			setVar("gmail.port", kerkusUtil.Decode64("6Rem"));
			setVar("gmail.auth", kerkusUtil.Decode64("5O"));
			vAdd = true;
		}
		// Skipping Commit when nothing was added leaves an unchanged file untouched.
		if (vAdd)
			Commit();
	}

	/**
	 * A missing file or a read error gives an empty list. Lines without "=" are skipped. Duplicate
	 * names are all kept, but getVar and setVar only ever reach the first one.
	 */
	private ArrayList<ItemAE> LoadVariables(String VarName) {
		// definicion de variable
		ArrayList<ItemAE> ListaVar = new ArrayList<ItemAE>();
		// *********************************************************************
		// se verifica que el archivo de variables exista
		// *********************************************************************
		File f = new File(VarName);
		if (f.exists()) {
			// cargamos la informacion desde el archivo de base de datos
			FileInputStream arch;
			InputStreamReader inSR;
			BufferedReader buffer;
			String s = "";
			try {
				arch = new FileInputStream(f);
				inSR = new InputStreamReader(arch);
				buffer = new BufferedReader(inSR);
				// ahora cargamos las variables desde el buffer
				do {
					// obtenemos la linea
					s = buffer.readLine();
					if (s != null) {
						if (s.length() > 0) {
							if (s.contains("=")) {
								String[] v = s.split("=");
								// split drops trailing empty strings, so "name=" gives one
								// element. Appending the marker turns it into ["name", "#####"],
								// and the marker is then removed, leaving "". For "a=b=c" only "b"
								// is kept.
								if (v.length == 1) {
									s += "#####";
									v = s.split("=");
									v[1] = v[1].replace("#####", "");
								}
								// agregamos el item de configuracion
								ListaVar.add(new ItemAE(v[0], kerkusUtil.Decode64(v[1])));
							}
						}
					}
				} while (s != null);
				buffer.close();
				inSR.close();
			} catch (IOException e) {
				// A read error yields an empty list, never a partially loaded one.
				ListaVar = new ArrayList<ItemAE>();
			}
		}
		return ListaVar;
	}

	/**
	 * Rewrites the whole file from the in-memory list, ending each line with CR LF. Returns false
	 * on any IOException.
	 */
	public boolean Commit() {
		// definicion de las variables
		BufferedWriter buffer;
		// se intenta crear el objeto de persistencia
		try {
			// crea un buffer
			buffer = new BufferedWriter(new FileWriter(_FileName));
			// graba todos loas systeminfo definidos
			for (int a = 0; a < _ListElementos.size(); a++) {
				// crea el registro
				buffer.write(_ListElementos.get(a)._Name + "=" + kerkusUtil.Encode64(_ListElementos.get(a)._Value));
				// graba el registro en el archivo
				buffer.write(13);
				buffer.write(10);
			}
			// cierra el objeto de persistencia
			buffer.flush();
			buffer.close();
			return true;
		} catch (IOException err) {
			return false;
		}
	}

	/**
	 * Discards unsaved changes by reloading from disk. If the file does not exist, the in-memory
	 * values are kept. Always returns true.
	 */
	public boolean RollBack() {
		// definicion de variable
		File f = new File(_FileName);
		// se verifica si el archivo existe
		if (f.exists()) {
			// cargamos nuevamente las variables
			_ListElementos = LoadVariables(_FileName);
		}
		return true;
	}
	
	public String getAEDataName() {
		return _FileName;
	}

	/**
	 * A missing or unparsable value gives false, just as getInt gives 0.
	 */
	public boolean getBoolean(String VarName) {
		// definicion de variable de datos
		boolean Result = false;
		try {
			// Boolean.valueOf gives true only for "true" in any letter case and never throws.
			Result = Boolean.valueOf(getVar(VarName));
		} catch (Exception err) {
		}
		return Result;
	}
	
	public int getInt(String VarName) {
		// definicion de variable de datos
		int Result = 0;
		try {
			// An empty, non-numeric or out-of-range value throws here and leaves 0.
			Result = Integer.valueOf(getVar(VarName));
		} catch (Exception err) {
		}
		return Result;
	}

	/**
	 * The first entry with the name wins. A missing name returns "", the same as a stored empty
	 * value, so use isVar to tell them apart.
	 */
	public String getVar(String VarName) {
		// definicion de variable de datos
		String Result = "";
		for (int a = 0; a < _ListElementos.size(); a++) {
			if (_ListElementos.get(a)._Name.equals(VarName)) {
				// almacena valor
				Result = _ListElementos.get(a)._Value;
				// sale del ciclo
				break;
			}
		}
		return Result;
	}

	/**
	 * True only when at least one entry is loaded, instalacion.guid exists and it equals _InstID.
	 */
	public boolean isDefined(String _InstID) {
		// se crea la respuesta
		boolean v = false;
		// ahora se hace las verificaciones necesarias para asegurarse que los
		// parametros necesarios esten
		if (_ListElementos.size() > 0) {
			// se compara la InstalacionID con la almacenada
			if (isVar("instalacion.guid")) {
				String guid = getVar("instalacion.guid");
				// getVar never returns null here, so a null _InstID never matches.
				if (_InstID == guid || (_InstID != null && _InstID.equals(guid))) {
					v = true;
				}
			}
		}
		return v;
	}

	public boolean isVar(String VarName) {
		// definicion de variable
		boolean Result = false;
		// se verifica si existe el parametro de configuracion
		for (int a = 0; a < _ListElementos.size(); a++) {
			if (_ListElementos.get(a)._Name.equals(VarName)) {
				Result = true;
				break;
			}
		}
		return Result;
	}

	/**
	 * Updates the first entry with this name in place, otherwise appends, so file order is
	 * preserved.
	 */
	public void setVar(String VarName, String VarValue) {
		// definicion de la variable local
		boolean add = true;
		// busca el item correspondiente y lo actualiza con el nuevo valor
		for (int a = 0; a < _ListElementos.size(); a++) {
			if (_ListElementos.get(a)._Name.equals(VarName)) {
				_ListElementos.get(a)._Value = VarValue;
				add = false;
				break;
			}
		}
		// se verifica si se debe agregar el item
		if (add) {
			_ListElementos.add(new ItemAE(VarName, VarValue));
		}
	}

	// definicion de la clase que contiene las variables de cofiguracion
	private class ItemAE {
		// definicion de las variables del objeto
		String _Name;
		String _Value;

		public ItemAE(String IName, String IValue) {
			// almacena los valores iniciales
			_Name = IName;
			_Value = IValue;
		}
	}
}
