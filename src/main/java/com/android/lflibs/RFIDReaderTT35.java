/*
 * Configures RFIDReader for the TT35: configurarConexion sets the shared static device path,
 * serial path, commands and port, and the no-argument form stores -1, leaving the port closed.
 */
package com.android.lflibs;

/**
 * Una especificacin de RFIDReader para un TT35
 */
public class RFIDReaderTT35 extends RFIDReader {
	
	public RFIDReaderTT35() {
		super(-1);
	}
    public RFIDReaderTT35(int port) {
		super(port);
	}
    
    public static RFIDReader newInstance(int port){
    	return new RFIDReaderTT35(port);
    }

	public void configurarConexion(int port){
    	DEVFILE_PATH = "/proc/driver/as3992";
    	SERIALPORT_PATH = "/dev/ttyS";
    	SERIALPORT_NUMBER = port;
    	
        RFID_ON = "on";
        RFID_OFF = "off";
    }
	
	public String getModel(){
		return "TT35";
	}
}
