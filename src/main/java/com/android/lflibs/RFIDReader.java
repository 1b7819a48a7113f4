/*
 * Drives a serial-port RFID tag reader. A subclass supplies the device-file path, serial port and
 * on/off commands through configurarConexion, and the reader then opens the port and a write
 * stream on the device file. startRead writes the on command and starts a ReadThread that polls
 * the port. The thread passes either the first frame of 12 or more bytes, or a timeout after 5000
 * ms, to a Handler built in the constructor. That Handler writes the off command, decodes the
 * frame and reports it through OnReadMicrochip. The path, port and command fields are static, so
 * every instance shares the values last set by any subclass or by detectRFIDReader.
 */
package com.android.lflibs;

import android.os.Handler;
import android.os.Message;

import droid.eskardillo.main.codePAIS;
import droid.eskardillo.main.kerkusUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public abstract class RFIDReader {

    /**
     * Milliseconds a ReadThread keeps polling before it posts the timeout message (what = 2).
     */
    private static final int TimeOut = 5000;
    /**
     * Number of bytes requested by each ReadPort call.
     */
    private static final int BUFSIZE = 64;
	
	//area identificadora del modulo 
	// esto solo puede cambiar mediante llamadas por hijos, y el debe ser el unico con acceso
    protected static String DEVFILE_PATH = "/proc/driver/as3992";

    protected static String SERIALPORT_PATH = "/dev/ttyS";

    protected static int SERIALPORT_NUMBER = 2;

    protected static String RFID_ON = "on";

    protected static String RFID_OFF = "off";

	/**
	 * Shared by all instances; set true only after both the serial port and the device-file writer
	 * open, and set false by a failed open or at the start of detectRFIDReader.
	 */
	private static boolean mHardwarePresent = false;
	
	//inicio clase funcional.
    private boolean connected = false;
    /**
     * True from a successful startRead until the handler processes a frame or timeout, or until
     * stopRead runs.
     */
    private boolean readingRFID = false;

    private File device_path;
    /**
     * Writer on DEVFILE_PATH, opened without append; every command is flushed right away so it
     * reaches the device before the next step.
     */
    private BufferedWriter proc;

    private Handler handler = null;

    private ReadThread reader;

    /**
     * Reset to empty before each read and again before each message is decoded.
     */
    private String resultRFID = "";
    private serial_native NativeDev;

    private OnReadMicrochip EventRead = null;
    
    /**
     * Callbacks run on the Handler's thread: onfindMicroChip gets the decoded and padded code, and
     * onTimeOutMicroChip fires when no frame arrived in time.
     */
    public interface OnReadMicrochip{
    	void onfindMicroChip(String code);
    	void onTimeOutMicroChip();
    }
    
	public RFIDReader() {
		// Passing -1 configures the reader without opening a port; detectRFIDReader or
		// reopenRFIDReader must connect it later.
		this(-1);
	}
    public RFIDReader(int port){
    	super();
        
    	// A Handler built without a Looper argument binds to the constructing thread's Looper, so
    	// the constructor must run on a thread that has one, and every listener call happens on
    	// that thread.
    	handler = new Handler() {
        public void handleMessage(Message msg) {// Se reconstruye el identificador
                                                // del microchip.
            super.handleMessage(msg);
            // what = 2 is the ReadThread timeout: the reader is switched off and only the timeout
            // callback fires.
            if (msg.what == 2) {
                resultRFID = "";
                try {
                    proc.write(RFID_OFF);
                    proc.flush();
                } catch (IOException e) {
                }
                readingRFID = false;
                if (EventRead != null) EventRead.onTimeOutMicroChip();
            } else {
                if (msg.what == 1) {
	                resultRFID = "";
	                try {
	                    proc.write(RFID_OFF);
	                    proc.flush();
	                } catch (IOException e) {
	                }
	                // Para checksum...
	                byte[] RFIDReadAux = (byte[]) msg.obj;
	                // A 30-byte frame is decoded as ASCII hex digits in two parts; any other
	                // length takes the checksum path below.
	                if (RFIDReadAux.length == 30) {// Esta seguro de que el RFID
	                                                // es largo.
	                    int checksum = 0;
	                    
	                    for (int i = 1; i < 27; i++) {
	                        checksum = checksum ^ RFIDReadAux[i];
	                    }
	                    String RFIDHex = new String(RFIDReadAux);
	                    String RFIDChar[] = new String[30];
	                    // Characters 1 to 10 are reversed into a ten-digit hex number; e.g. frame
	                    // characters "0123456789" become "9876543210", which is then rewritten in
	                    // decimal.
	                    RFIDChar[9] = RFIDHex.substring(1, 2);
	                    RFIDChar[8] = RFIDHex.substring(2, 3);
	                    RFIDChar[7] = RFIDHex.substring(3, 4);
	                    RFIDChar[6] = RFIDHex.substring(4, 5);
	                    RFIDChar[5] = RFIDHex.substring(5, 6);
	                    RFIDChar[4] = RFIDHex.substring(6, 7);
	                    RFIDChar[3] = RFIDHex.substring(7, 8);
	                    RFIDChar[2] = RFIDHex.substring(8, 9);
	                    RFIDChar[1] = RFIDHex.substring(9, 10);
	                    RFIDChar[0] = RFIDHex.substring(10, 11);                    
	                    
	                    String microchip1= RFIDChar[0]+RFIDChar[1]+RFIDChar[2]+
	                    		RFIDChar[3]+RFIDChar[4]+RFIDChar[5]+RFIDChar[6]+
	                    		RFIDChar[7]+RFIDChar[8]+RFIDChar[9];
	                    long Nummicrochip1 = Long.parseLong(microchip1, 16);
	                    microchip1 = Long.toString(Nummicrochip1);
	                    int lenMicrochip1 = microchip1.length();
	                    RFIDChar[10] = RFIDHex.substring(14, 15);
	                    RFIDChar[11] = RFIDHex.substring(13, 14);
	                    RFIDChar[12] = RFIDHex.substring(12, 13);
	                    RFIDChar[13] = RFIDHex.substring(11, 12);

	                    // The second part is characters 13, 12 and 11 in that order, parsed as hex
	                    // and rewritten in decimal.
	                    String microchip2= RFIDChar[11]+RFIDChar[12]+RFIDChar[13];                    
	                    long Nummicrochip2 = Long.parseLong(microchip2, 16);
	                    microchip2 = Long.toString(Nummicrochip2);
	                    // One zero is appended to the second part for each digit the first part
	                    // falls short of 12; e.g. a 9-digit first part adds three zeros.
	                    int ceros = 12 - lenMicrochip1;
	                    for (int j = 0; j < ceros; j++) {
	                        microchip2 += "0";
	                    }

	                    resultRFID = microchip2 + microchip1;
	                    
	                } else {
	                    // For other lengths, characters 1 to 10 are read as five hex byte pairs,
	                    // and their XOR must equal the raw byte at index 11 of the frame.
	                    String newStr = new String(RFIDReadAux);
	                    //Obtencin del ID Microchip
	                    //Nota: los parametros de substring corresponden a bytes hexadecimales
	                    int ID_RFID[] = {Integer.parseInt(newStr.substring(1, 3), 16),
	                            Integer.parseInt(newStr.substring(3, 5), 16),
	                            Integer.parseInt(newStr.substring(5, 7), 16),
	                            Integer.parseInt(newStr.substring(7, 9), 16),
	                            Integer.parseInt(newStr.substring(9, 11), 16)};

	                    byte[] bytes = new byte[4];

	                    bytes[0] = (byte) (ID_RFID[0] ^ ID_RFID[1] ^ ID_RFID[2] ^ ID_RFID[3] ^ ID_RFID[4]);
	                    if (bytes[0] == RFIDReadAux[11]) { // Checksum OK
	                        // A matching checksum keeps the frame minus its first character and
	                        // last two, so a 13-byte frame gives 10 characters; on a mismatch
	                        // resultRFID stays empty.
	                        resultRFID = newStr.substring(1, newStr.length() - 2);
	                    }
	                }
                }
                // Reached for every message except what = 2.
                readingRFID = false;
                if (EventRead != null) {//la condicin de salida correcta del lector.
                    int rfid_len = resultRFID.length();
                    // Left-pads with zeros to 16 characters: a 10-character code gets six, and an
                    // empty code after a failed checksum becomes sixteen zeros.
                    for (int i = 0; i < (16 - rfid_len); i++) {
                        resultRFID = "0" + resultRFID;
                    }
                    // When the setting ganaderia.uagcyl exists and is true, the padded code goes
                    // through codePAIS.convert before it is reported.
                    if (kerkusUtil.getAEData().isVar("ganaderia.uagcyl")) {
						if (kerkusUtil.getAEData().getBoolean("ganaderia.uagcyl"))
							resultRFID = codePAIS.convert(resultRFID);
					}
                    EventRead.onfindMicroChip(resultRFID);
                }
            }
        }
    };
    	
        //Se configura la aplicacion con el modelo solicitado del PDA
        configurarConexion(port); 
        
        // configurarConexion has already set the shared paths and port, so a port of 0 or more is
        // opened right away using them.
        NativeDev = new serial_native();
        if(port>=0)                
        	openRFIDReader();
    }

    //TODO: liberar las variables al cerra esto.
	/**
     * Regresa si tenemos o no el Hardware para leer el RFID.
     */
    public static boolean isHardwarePresent() {
        return mHardwarePresent;
    }
    
    /**
     * Opens SERIALPORT_PATH plus SERIALPORT_NUMBER, then the device-file writer; if the writer
     * fails, the port is closed again and connected stays false. Returns true at once when already
     * connected.
     */
    private boolean openRFIDReader() {    	
        boolean returnvalue = false;
        if (connected) {// ya esta conectado.
            returnvalue = true;
        } else {
            if (NativeDev.OpenComPort(SERIALPORT_PATH+SERIALPORT_NUMBER) < 0){//puerto con el que trabajara    
                mHardwarePresent = false;
                returnvalue = false;
            } else {
                try {
                    device_path = new File(DEVFILE_PATH);
                    proc = new BufferedWriter(new FileWriter(device_path,false));
                } catch (IOException e) {
					NativeDev.CloseComPort();
					mHardwarePresent = false;
					return returnvalue;
                }
                connected = true;
                mHardwarePresent = true;
                returnvalue = true;
            }
        }
        return returnvalue;
    }
    
	public boolean canReadRFID() {
        return connected;
    }
    
    /**
     * Stops any running read, waits 100 ms for the thread to leave its loop, switches the reader
     * off and closes the writer and port. An IOException is only printed, and the port is still
     * closed.
     */
    public void closeRFIDReader() {
        if (connected) {
            try {
                if (reader != null) {
                    reader.interrupt(); // ver esto...
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if(proc!=null){
                	proc.write(RFID_OFF); // apagar el RFID.
                	proc.flush();
                	proc.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } 
            NativeDev.CloseComPort();
            connected = false;
        }
    }
    
    /**
     * Configura el tipo de conexin a emplear.
     */
	public abstract void configurarConexion(int port);
	
	/**
     * Busca el lector recorriendo los puertos serie.
     * 
     * @return el puerto donde se encontro, -1 si no se encontro o -100 si ya estaba conectado.
     */
    public int detectRFIDReader() {
        // Tries ports 2 to 9 in turn and keeps the first one where both the port and the
        // device-file writer open. The static SERIALPORT_NUMBER is overwritten for all instances
        // and is left at -1 when no port works.
        if (!connected) {
            mHardwarePresent = false;
            SERIALPORT_NUMBER = 2;
            while ((SERIALPORT_NUMBER < 10)) {
                if (NativeDev.OpenComPort(SERIALPORT_PATH + SERIALPORT_NUMBER) >= 0) {
                	try {
                		device_path = new File(DEVFILE_PATH);
                		proc = new BufferedWriter(new FileWriter(device_path,false));
						mHardwarePresent = true;
						connected = true;
						break;
                	} catch (IOException e) {
                		 // se prueba con el siguiente puerto
                		 NativeDev.CloseComPort();
                	}
                }
                SERIALPORT_NUMBER++;
            }
            if (!connected)
                SERIALPORT_NUMBER = -1;
            return SERIALPORT_NUMBER;
        }
        return -100;
    }
    
    public abstract String getModel();
    
    public int getPort() {
    	return SERIALPORT_NUMBER;
    }
    
	public boolean isReadingRFID() {
        return readingRFID;
    }
    
    protected void reopenRFIDReader() {    	
		openRFIDReader();
    }
    
    // listener
    public void setOnReadMicrochip(OnReadMicrochip event){
    	EventRead = event;
    }

    /**
     * Needs a connection. Writes the on command, waits 5 ms, clears stale port data and then
     * starts a fresh ReadThread; a failed write returns false without starting a thread.
     */
    public boolean startRead() {
        boolean retorno = true;
        if (!connected) {
            retorno = false;
        } else {
            try {
                proc.write(RFID_ON);
                proc.flush();
                //TODO: porque se necesita este timpo ?
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                resultRFID = "";
                NativeDev.ClearBuffer();
                // A read still running is stopped so that only one thread polls the port.
                if (reader != null)
                    reader.interrupt();
                reader = new ReadThread();
                reader.start();

            } catch (IOException e) {
				return false;
            }
            readingRFID = true;
        }
        return retorno;
    }
    
	/**
	 * An interrupted ReadThread exits without posting a message, so no listener callback follows;
	 * the 100 ms pause lets it stop before the off command. Returns false when not connected or
	 * when the write fails.
	 */
	public boolean stopRead() {
		boolean retorno = false;
		if (connected) {
			try {
				// reader is null if startRead was never called.
				if (reader != null && !reader.isInterrupted())
					reader.interrupt();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				proc.write(RFID_OFF);
				proc.flush();
			} catch (IOException e) {
				readingRFID = false;
				return retorno;
			}
			retorno = true; 
			readingRFID = false;
		}
		return retorno;
	}

	// hilo...
	class ReadThread extends Thread {
		public void run() {
			super.run();
			byte[] readBuffer;
			Date initTime = new Date();

			// Polls without sleeping until the thread is interrupted, a long enough frame arrives
			// or TimeOut passes; each exit that posts a message returns at once, so one read sends
			// at most one message.
			while (!isInterrupted()) {
				readBuffer = NativeDev.ReadPort(BUFSIZE);

				if ((readBuffer != null)) {
					Message msg = new Message();
					// A buffer shorter than 12 bytes is only part of a frame, without its checksum
					// byte at index 11, and is ignored while polling continues.
					if ((readBuffer.length >= 12)) { // Solo Checksum --> No vale
						msg.what = 1;
						msg.obj = readBuffer;
						handler.sendMessage(msg); // Notificar al Activity
						return;
					}
				}

				// Elapsed time counts from the thread's start, so frames shorter than 12 bytes do
				// not extend the timeout.
				if (new Date().getTime() - initTime.getTime() > TimeOut) {
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg); // Notificar al Activity
					return;
				}
			}
		}
	}
}
