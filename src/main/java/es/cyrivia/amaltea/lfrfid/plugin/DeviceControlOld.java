package es.cyrivia.amaltea.lfrfid.plugin;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Control de la alimentación del lector LF RFID de los terminales antiguos por su archivo de pin.
 */
public class DeviceControlOld {
	private BufferedWriter pin;

	public DeviceControlOld(String path) throws IOException {
		// The file is truncated on open and the writer stays open, so each flushed value reaches
		// the pin file at once.
		pin = new BufferedWriter(new FileWriter(path, false));
	}

	public void PowerOnDevice() throws IOException {
		pin.write("1");
		pin.flush();
	}

	public void PowerOffDevice() throws IOException {
		pin.write("0");
		pin.flush();
	}
}
