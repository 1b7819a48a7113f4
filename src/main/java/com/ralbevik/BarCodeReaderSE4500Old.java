/*
 * Same reader wrapper built on BarCodeReaderOld. A static initializer loads three native
 * libraries, and the constructor refuses to build without them. openBarCodeReader opens the
 * decoder and installs a callback. startReader and stopReader turn decoding on and off. The
 * callback clears the reading flag, extracts the decoded bytes, picks UTF-8 or GBK text, and
 * reports a code, timeout or error through OnReadBarCode. The connected and reading flags make a
 * repeated open or start do nothing further.
 */
package com.ralbevik;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class BarCodeReaderSE4500Old {

    public interface OnReadBarCode {
        public void onReadBarCode(String codigo);

        public void onTimeOutBarCode();

        public void onErrorBarCode();
    }

    /**
     * Written only by the static initializer; true only when all three native libraries loaded.
     */
    private static boolean mHardwarePresent = false;
    // soporte para este dispositivo
    private BarCodeReaderOld bcr = null;
    private boolean mIsConnected = false;
    private boolean mIsReadingBarCode = false;

    private Context mMainContext = null;
    private OnReadBarCode mOnReadBarCode = null;

    /**
     * Throws IOException without the libraries; the result of the open is not returned, so
     * canReadBarCode tells whether it worked.
     */
    public BarCodeReaderSE4500Old(Context mainContext) throws IOException {
        mMainContext = mainContext;
        // esto no me deja saber si realmente el sistema operativo posee los
        // dispositvos.

        if (!mHardwarePresent)
            throw new IOException("Hardware no disponible");
        openBarCodeReader();
    }

    // para revisar si el lector esta conetado de manera correcta.
    public boolean reopenBarCodeReader() {
        return openBarCodeReader();
    }

    /**
     * Returns true if the decoder was already connected or has just opened and received its
     * callback; a null decoder or any exception leaves mIsConnected false so a later call can
     * retry.
     */
    private boolean openBarCodeReader() {
        boolean retorno = false;
        if (mHardwarePresent) {
            if (mIsConnected) {// ya esta conectado.
                return true;
            } else {
                try {
                    // abrirlo
                    bcr = BarCodeReaderOld.open(mMainContext);
                    mIsConnected = true;

                    // revisarlo si no se activo
                    if (bcr == null) {
                        mIsConnected = false;
                    } else {// revisar el evento
                        bcr.setDecodeCallback(new BarCodeReaderOld.DecodeCallback() {
                            @Override
                            public void onEvent(int event, int info, byte[] data, BarCodeReaderOld reader) {
                            }

                            @Override
                            public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReaderOld reader) {
                                // Reset before anything else so that a new startReader call is
                                // accepted once this result is handled.
                                mIsReadingBarCode = false;
                                if (length > 0) {

                                    // detener brevemente para leer los datos.
                                    bcr.stopDecode();

                                    byte[] decodedata;
                                    // For symbology 0x99, data[1] is the segment count; every
                                    // segment skips two bytes, reads one length byte and copies
                                    // that many bytes. E.g. two segments with data[4] = 3 and
                                    // data[10] = 1 join bytes 5 to 7 and byte 11 into four bytes.
                                    if (symbology == 0x99) {
                                        int segmentos = data[1];
                                        int pos = 2;
                                        int i, datapos;
                                        datapos = 0;
                                        decodedata = new byte[data.length];

                                        for (i = 0; i < segmentos; i++) {
                                            int bytelen;
                                            pos++;
                                            pos++;
                                            bytelen = data[pos++] & 0xFF;
                                            System.arraycopy(data, pos, decodedata, datapos, bytelen);
                                            pos += bytelen;
                                            datapos += bytelen;
                                        }
                                        // Only the joined segments are kept.
                                        decodedata = Arrays.copyOf(decodedata, datapos);
                                    } else {
                                        // Any other symbology copies the first length bytes as
                                        // they are.
                                        decodedata = new byte[length];
                                        System.arraycopy(data, 0, decodedata, 0, length);
                                    }

                                    try {
                                        String barcodestr;
                                        // Falls back to GBK whenever the bytes fail the UTF-8
                                        // check.
                                        if (isUTF8(decodedata)) {
                                            barcodestr = new String(decodedata, "utf8");
                                        } else {
                                            barcodestr = new String(decodedata, "gbk");
                                        }
                                        if (mOnReadBarCode != null) {
                                            mOnReadBarCode.onReadBarCode(barcodestr);
                                        }
                                    } catch (SecurityException ex) {
                                        if (mOnReadBarCode != null) {
                                            mOnReadBarCode.onErrorBarCode();
                                        }
                                    } catch (UnsupportedEncodingException ex) {
                                        if (mOnReadBarCode != null) {
                                            mOnReadBarCode.onErrorBarCode();
                                        }
                                    }
                                } else {
                                    // -1 produces no callback, 0 is a timeout, and any other
                                    // negative length is an error.
                                    switch (length) {
                                        case -1:
                                            break;
                                        case 0:
                                            if (mOnReadBarCode != null) {
                                                mOnReadBarCode.onTimeOutBarCode();
                                            }
                                            break;
                                        default:
                                            if (mOnReadBarCode != null) {
                                                mOnReadBarCode.onErrorBarCode();
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                        retorno = true;
                    }
                } catch (Exception ex) {
                    retorno = false;
                    mIsConnected = false;
                }
            }
        } // no hay hardware.
        return retorno;
    }

    /**
     * Returns true whenever the libraries loaded, whether or not a decode was running or a decoder
     * is open.
     */
    public boolean stopReader() {
        boolean retorno = false;
        if (mHardwarePresent) {
            if (mIsReadingBarCode) {
                mIsReadingBarCode = false;
                bcr.stopDecode();
            }
            retorno = true;
        } // no hay hardware.
        return retorno;
    }

    /**
     * Starts decoding only when connected and not already decoding; a repeated call just returns
     * true.
     */
    public boolean startReader() {
        boolean retorno = false;
        if (mHardwarePresent) {
            if (mIsConnected) {
                if (!mIsReadingBarCode) {
                    mIsReadingBarCode = true;
                    bcr.startDecode();
                }
                retorno = true;
            }
        } // no hay hardware.
        return retorno;
    }

    public boolean canReadBarCode() {
        boolean hasHardware = false;
        if (mHardwarePresent)
            hasHardware = mIsConnected;
        return hasHardware;
    }

    public boolean isReadingBarCode() {
        boolean hasHardware = false;
        if (mHardwarePresent)
            hasHardware = mIsReadingBarCode;
        return hasHardware;
    }

    /**
     * Accepts ASCII plus two- and three-byte UTF-8 sequences. Because bytes are sign-extended, a
     * 110xxxxx lead such as 0xC3 gives 0x7FFFFFE after >>>5, and a 10xxxxxx continuation gives
     * 0x3FFFFFE after >>>6. A four-byte sequence or a truncated one at the end returns false, and
     * an empty array returns true.
     */
    private boolean isUTF8(byte[] data) {
        boolean isUtf8 = true;
        int i = 0;
        while (i < data.length) {
            if (data[i] >= 0) {
                // ASCII
                i++;
                continue;
            }
            if ((data[i] >>> 5) == 0x7FFFFFE) {
                // two bytes
                if (i + 1 < data.length) {
                    if ((data[i + 1] >>> 6) == 0x3FFFFFE) {
                        i = i + 2;
                        continue;
                    }
                }
            } else if ((data[i] >>> 4) == 0xFFFFFFE) {
                // three bytes
                if (i + 2 < data.length) {
                    if ((data[i + 1] >>> 6) == 0x3FFFFFE) {
                        if ((data[i + 2] >>> 6) == 0x3FFFFFE) {
                            i = i + 3;
                            continue;
                        }
                    }
                }
            }
            // secuencia no valida
            isUtf8 = false;
            break;
        }
        return isUtf8;
    }

    /**
     * A running decode is stopped before release, and the nulled decoder lets reopenBarCodeReader
     * start over.
     */
    public void closeBarCodeReader() {
        if (bcr != null) {
            if (mIsReadingBarCode)
                stopReader();
            bcr.release();
            bcr = null;
            mIsConnected = false;
        }
    }
    
    public static boolean isHardwareSCBPresent(){
    	return mHardwarePresent;
    }

    static {
        // Runs once at class load; if any load throws, mHardwarePresent stays false and every
        // later constructor call throws.
        try {
            System.loadLibrary("barcodereader44");
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            mHardwarePresent = true;
        } catch (UnsatisfiedLinkError u) {
            mHardwarePresent = false;
        } catch (RuntimeException e) {
            mHardwarePresent = false;
        }
    }

    /**
     * May be null; the callback checks the listener before each call.
     */
    public void setOnReadBarCode(OnReadBarCode onReadBarCode) {
        mOnReadBarCode = onReadBarCode;
    }

}
