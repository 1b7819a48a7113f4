/* Stand-in: fuente vacía de las bibliotecas nativas del lector SE4500 (barcodereader44, IAL, SDL).
 * La compilación hace con ella libNAME.so para que System.loadLibrary las encuentre. */
