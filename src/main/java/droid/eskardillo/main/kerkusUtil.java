/*
 * Static helpers for an Android app: dd/MM/yyyy date arithmetic and format conversion, a 6-bit
 * text encoder and decoder, keyboard hide/show bookkeeping, launcher shortcut broadcasts, and ZIP
 * archiving under a project folder on external storage. Most helpers depend on the shared
 * MainContext, which setMainContext must supply before getString, getProyectpathName, Encode64,
 * Decode64, isTecnico or the keyboard methods are used. getnumFileName picks the next numbered
 * archive path, which addToZip can then fill. OpenTeclado stores the field that CloseTeclado later
 * uses to hide the keyboard, and openAEData replaces the single shared AEData that getAEData hands
 * out.
 */
package droid.eskardillo.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import droid.eskardillo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class kerkusUtil {
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, which still fits in int arithmetic before it is widened
     * to long.
     */
    static final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * The first EditText handed to OpenTeclado; its window token is what CloseTeclado uses to hide
     * the soft keyboard.
     */
    private static TextView idkeyboard = null;
	/**
	 * Null until setMainContext runs, and most helpers call through it, so they throw
	 * NullPointerException if it is still unset.
	 */
	private static Context MainContext = null;
	private static final String INSTALL_UNIQUE_ID = "GUID_INSTALL";
	private static String uniqueID = null;
	/**
	 * Replaced on each openAEData call; getAEData returns whichever one was opened last.
	 */
	private static AndroidEdit AEData = null;
	
	/**
	 * Does nothing unless setMainContext has run and OpenTeclado has stored a view.
	 */
	public static void CloseTeclado(){
		if(MainContext!=null){
	        if(idkeyboard!=null){
		        InputMethodManager mgr = (InputMethodManager) MainContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.hideSoftInputFromWindow(idkeyboard.getWindowToken(), 0);
		         // Clearing the view lets the next OpenTeclado call store a new one.
		         idkeyboard=null;
	        }
	    }
	}
	
	/**
	 * Returns whole days from Fec1 to Fec2, negative when Fec2 is earlier, and 0 when either date
	 * fails to parse. A daylight-saving shift between the dates can make the millisecond
	 * difference fall short of a full day, so the division is rounded.
	 */
	public static long DaysAfter(String Fec1, String Fec2){
		long Retorno=0;
    	 SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        try
        {
            Date date1 = format.parse(Fec1);
            Date date2 = format.parse(Fec2);
            long difference = date2.getTime() - date1.getTime();
            Retorno=Math.round((double)difference / MILLSECS_PER_DAY);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
		return Retorno;
	}
	/**
	 * Each input character is read as the 6-bit index of its position in the CodeBase64 resource,
	 * and whole bytes are emitted as the bits pile up. Worked example: indices 16 then 16 give a
	 * buffer of 16*64+16 = 1040 with 12 bits, so 4 bits stay pending and (1040>>4)&0xFF = 65 is
	 * emitted. Fewer than 8 leftover bits at the end are dropped, and a null input returns null.
	 */
	public static String Decode64(String Incoming){
		String Retorno="";
		 int m_lngX;
		 int m_cmPos;
		 int m_buffer=0;
		 int m_byte=0;
		 int m_lim=0;
		 String m_SetCodeBase64="";
		if(Incoming!=null){
		   m_SetCodeBase64 = getString(R.string.CodeBase64);

		   for (m_lngX =0; m_lngX < Incoming.length();m_lngX++){
			   m_buffer=(m_buffer * 64) + m_SetCodeBase64.indexOf(Incoming.charAt(m_lngX));
			   m_lim += 6;
		       if (m_lim >= 8){
		            m_lim -= 8;
		            // The low m_lim bits that do not yet form a byte are kept for the next round.
		            m_byte = m_buffer % (1 << m_lim);
		            m_cmPos = (m_buffer >> m_lim) & 0xFF;
		            if (m_cmPos<0)
		            	m_cmPos=256 + m_cmPos;
		            Retorno=Retorno+(char)m_cmPos;
		            m_buffer = m_byte;
		        }
		    }
		}else{
		   Retorno=null;
		}
		return (Retorno);	
	}
	/**
	 * Deletes everything inside the directory but not the directory itself, returning its File so
	 * the caller can delete it; a plain file path is returned untouched.
	 */
	public static File DeleteRecursive(String fileOrDirectory) {
		File fOrD= new File(fileOrDirectory);
	    if (fOrD.isDirectory())
	        for (String child : fOrD.list()) {
	            File childFile = new File(fOrD, child);
	            // The recursive call empties the subdirectory first, because File.delete fails on
	            // a non-empty directory.
	            if (childFile.isDirectory())
	                DeleteRecursive(childFile.getAbsolutePath()).delete();
	            else
	                childFile.delete();
	        }

	    return fOrD;
	}
	/**
	 * Each character is cut to its low 8 bits, and those bits are regrouped into 6-bit indices
	 * into the CodeBase64 resource. Worked example: byte 65 gives index 65>>2 = 16 and leaves 1
	 * bit pattern of 2 bits (value 1), which the tail step shifts to 1<<4 = 16, so one byte yields
	 * two symbols. No padding characters are added, and Decode64 reverses this output.
	 */
	public static String Encode64(String Incoming){
		String Retorno="";
			 byte m_EnCode[];
			 char m_TxT[];
			 byte m_DeCode[];
		     int m_lngX;
		     int m_lngY=0 ;
		     int m_buffer=0;
		     int m_pos;
		     int m_lim=6;
		     String m_SetCodeBase64="";

			   if (Incoming!=null) {
			     /* codificar */
			       	m_TxT  = Incoming.toCharArray();
				    m_EnCode = new byte[m_TxT.length];
				    for (m_lngX =0; m_lngX < m_EnCode.length;m_lngX++) {
				    	m_EnCode[m_lngX] = (byte) m_TxT[m_lngX];
				    }
				   m_SetCodeBase64 = getString(R.string.CodeBase64);
			       m_TxT  = m_SetCodeBase64.toCharArray();
			       m_DeCode = new byte[m_TxT.length];
				   for (m_lngX =0; m_lngX < m_DeCode.length;m_lngX++)
				   		m_DeCode[m_lngX] = (byte) m_TxT[m_lngX];

			       for (m_lngX =0; m_lngX < Incoming.length();m_lngX++){
			          m_pos = m_EnCode[m_lngX];
			          // Bytes with the high bit set read as negative, so 256 is added to bring
			          // them back to 0..255.
			          if (m_pos<0) m_pos=256 + m_pos;
			          m_buffer = (m_buffer * 256) + m_pos;
			          m_lngY += 8;
			          // With 8 new bits each pass, this runs once or twice, keeping fewer than 6
			          // bits in the buffer.
			          while (m_lngY >= 6){
			             m_lngY -= 6;
			             m_pos = m_buffer / (1 << m_lngY);
			             m_buffer = m_buffer % (1 << m_lngY);
			             if (m_buffer<0) m_buffer=(1 << m_lngY) + m_buffer;
			             Retorno=Retorno+(char)m_DeCode[m_pos];
			          }
			       }
			       // Leftover bits are shifted left to fill a whole 6-bit index, so zeros pad the
			       // final symbol.
			       if (m_lngY > 0) {
			           Retorno=Retorno+(char)m_DeCode[m_buffer << m_lim - m_lngY];
			       }
			   }else{
				   Retorno=null;
			   }
			   return (Retorno);	
	}
	/**
	 * Selects the text and requests focus but does not call InputMethodManager; it only records
	 * the view for CloseTeclado, keeping the first one until CloseTeclado clears it.
	 */
	public static void OpenTeclado(EditText Componente){
		if(MainContext!=null){
			if(Componente!=null){
		         Componente.selectAll();
		         Componente.requestFocus();
		         if(idkeyboard==null){
		        	 idkeyboard=Componente;
		         }
	     	}
	    }
	}
    /**
     * Returns the input string unchanged when it does not parse as dd/MM/yyyy; a negative count
     * moves back in time.
     */
    public static String RelativeDay(String Fecha,int DaysRelativePast){
    	 SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        try
        {
            Date date1 = format.parse(Fecha);
            // Calendar days, so a daylight-saving change between the dates does not shift the day
            GregorianCalendar date2 = new GregorianCalendar();
            date2.setTime(date1);
            // Adding to DAY_OF_MONTH carries across month and year ends, so 30/12/2023 plus 3
            // gives 02/01/2024.
            date2.add(GregorianCalendar.DAY_OF_MONTH, DaysRelativePast);
            Fecha=format.format(date2.getTime() );

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    	return Fecha;
    }
   
	
	/**
	 * Date must be three slash-separated numbers day/month/year; otherwise parsing throws. A zero
	 * shift skips the loop and only normalises the format and any overflowing day.
	 */
	public static String RelativeMonth(String Date,int MonthRelative){
		int MonthInDays[]=new int[12];
		String ReturnDate="";
		int Month;
		int Year;
		int Day;
		int i1;
		String[] Dates=Date.split("/");
		Month=(int)Long.parseLong(Dates[1]);
		Day=(int)Long.parseLong(Dates[0]);
		Year=(int)Long.parseLong(Dates[2]);
		for(i1=1;i1<=Math.abs(MonthRelative);i1++){
			// The division gives +1 or -1, so the month moves one step per pass, and the two
			// checks below wrap the year. Example: 15/01/2024 with -1 reaches month 0 and becomes
			// 15/12/2023.
			Month+=MonthRelative/Math.abs(MonthRelative);
			if (Month == 0) 
			{
				Year--;
				Month = 12;
			}
			if (Month == 13) 
			{
				Year++;
				Month = 1;
			}
		}
		MonthInDays[0]=31;
		// February counts 29 days in leap years and 28 otherwise.
		MonthInDays[1]=new GregorianCalendar().isLeapYear(Year) ? 29 : 28;
		MonthInDays[2]=31;
		MonthInDays[3]=30;
		MonthInDays[4]=31;
		MonthInDays[5]=30;
		MonthInDays[6]=31;
		MonthInDays[7]=31;
		MonthInDays[8]=30;
		MonthInDays[9]=31;
		MonthInDays[10]=30;
		MonthInDays[11]=31;
		// A day past the month's end rolls into the next month, for example 31/01 plus one month
		// gives 03/03 in a common year, not the last day of February.
		if(Day>MonthInDays[Month-1]) {
			  Day=Day-MonthInDays[Month-1];
			  Month+=1;
			  if(Month==13) 
			  {
				  Month=1;
				  Year+=1;
			  }
		}
		if(Day<10){
			ReturnDate+="0";	
		}
		ReturnDate+=String.valueOf(Day)+'/';
		if(Month<10){
			ReturnDate+="0";	
		}
		ReturnDate+=String.valueOf(Month)+'/'+String.valueOf(Year);
		return ReturnDate;
	}
	/**
	 * Asks the launcher through a broadcast to add a home-screen icon that starts Main_Class,
	 * labelled with the app name; IconName is a drawable resource id.
	 */
	public static void ShortcutIcon(Context Ctx , Class Main_Class,int IconName){
	       Intent installer= new Intent(Ctx,  Main_Class);
	        installer.setAction(Intent.ACTION_MAIN);
	        Intent Launcher= new Intent();
	        Launcher.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installer);
	        Launcher.putExtra(Intent.EXTRA_SHORTCUT_NAME, getApplicationName(Ctx));
	        Launcher.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Ctx, IconName));
	        // Asks the launcher not to add a second icon when one with this name already exists.
	        Launcher.putExtra("duplicate", false);
	        Launcher.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	        Ctx.sendBroadcast(Launcher);
    }
	 /**
	  * Creates or overwrites the archive at ZipFilePath and adds each listed file that exists,
	  * skipping missing ones. Returns false on any I/O error, including two files with the same
	  * name, since ZipOutputStream rejects a duplicate entry name.
	  */
	 public static boolean addToZip(String ZipFilePath, ArrayList<String> FileFilter){
    	 boolean Retorno;
        try  {
        
          int BUFFER = 2048;
          FileOutputStream dest = 
            new FileOutputStream(ZipFilePath);
          ZipOutputStream out = new ZipOutputStream(
                                      new BufferedOutputStream(dest));
          byte data[] = new byte[BUFFER];
          
          for(int i = 0; i < FileFilter.size(); i++) {		
        	if((new File(FileFilter.get(i))).exists()){
              FileInputStream fi = new FileInputStream(FileFilter.get(i));
              BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
              // The entry keeps only the part after the last slash, so folder structure is not
              // stored.
              ZipEntry entry = new ZipEntry((FileFilter.get(i)).substring((FileFilter.get(i)).lastIndexOf("/")+1));
              out.putNextEntry(entry);
              int count = 0;
              while((count = origin.read(data, 0, BUFFER)) != -1) {
            	  out.write(data, 0, count);
              }
              origin.close();
        	}
          }
          // Closing writes the ZIP central directory; without it the archive cannot be read.
          out.close();
          Retorno=true;
       } catch(Exception e) {
    	   Retorno=false;
           e.printStackTrace();
       }
       return Retorno;	
    }
    /**
     * Converts dd/MM/yyyy to yyyy/MM/dd, returning the input unchanged when it cannot be parsed.
     */
    public static String dateSQL(String Fecha){
    	     SimpleDateFormat sdfin = new SimpleDateFormat("dd/MM/yyyy");
    	     SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    	     String formattedDate;
    	     // The parser is lenient by default, so 32/01/2024 becomes 2024/02/01 rather than
    	     // failing.
    	     try {formattedDate = sdf.format(sdfin.parse(Fecha)); }
    	     catch (ParseException e) {
             formattedDate=Fecha;
    	     }
    	     return formattedDate;
    }
    public static String dateSQL2dformat(String Fecha){
      SimpleDateFormat sdfin = new SimpleDateFormat("yyyy/MM/dd");
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      String formattedDate;
      try {formattedDate = sdf.format(sdfin.parse(Fecha)); }
      catch (ParseException e) {
        formattedDate=Fecha;
      }
      return formattedDate;
    }
    public static AndroidEdit getAEData() {
		synchronized (kerkusUtil.class) {
			return AEData;
		}
	}
	/**
	 * Throws ClassCastException if the stored context is not an Activity.
	 */
	public static Activity getActivity() {
		synchronized (kerkusUtil.class) {
			return (Activity)MainContext;
		}
	}
    /**
     * Returns an empty string when the package lookup fails.
     */
    static String getApplicationName(Context Ctx) {
        PackageManager pm = Ctx.getPackageManager();
        String Name="";
        try
        {
            PackageInfo info = pm.getPackageInfo(Ctx.getPackageName(), PackageManager.GET_META_DATA);
            ApplicationInfo appInfo = info.applicationInfo;
            Name= appInfo.loadLabel(Ctx.getPackageManager()).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return Name;
    }
	public static Context getContext() {
		synchronized (kerkusUtil.class) {
			return MainContext;	
			}
	}
	/**
	 * The project directory is created under external storage on first use, and the result ends
	 * with NameProyect, so a folder string such as R.string.DataComunPath keeps its trailing slash.
	 */
	public static String getProyectpathName(String NameProyect) {
	    synchronized (kerkusUtil.class) {
	      String Retorno = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	      File Path = new File(Retorno + getString(R.string.ProyectoPath) + NameProyect);
	      if (!Path.exists()) Path.mkdirs();
	      Retorno = Retorno + getString(R.string.ProyectoPath) + NameProyect;
	      return Retorno;
	    }
	}
	/**
	 * Resource lookups run through the shared context, so setMainContext must have been called
	 * first.
	 */
	public static String getString(int id) {
		synchronized (kerkusUtil.class) {
			return MainContext.getString(id);	
			}
	}
	/**
	 * Label is the name of a string resource.
	 */
	public static String getString(String Label) {
		synchronized (kerkusUtil.class) {
			return MainContext.getString(MainContext.getResources().getIdentifier(Label, "string", MainContext.getPackageName()));	
			}
	}
	/**
	 * The sequence number is one more than the count of existing matching ZIP files in the folder
	 * that localpath names inside the project directory, padded to two digits, so "01" is used when
	 * none exist. Deleting a file in the middle makes the next number repeat one already in use.
	 */
	public static String getnumFileName(String NameProyect, String localpath,String AppCod) {
	    String numero="";
	    int cn; int correlativo = 1;
	    // Example: "ab/cd" loses its slash to become "abcd", then its first two characters,
	    // leaving "cd"; a code of two or fewer characters leaves an empty name.
	    AppCod=AppCod.replace("/","");
	    AppCod=AppCod.substring(Math.min(2, AppCod.length()));
	    // The archives are named by what follows the last slash of the path, in the folder before it.
	    String ruta = getProyectpathName(NameProyect) + localpath + AppCod;
	    int barra = ruta.lastIndexOf('/');
	    File localdir = new File(ruta.substring(0, barra));
	    String nombre = ruta.substring(barra + 1);
	    File[] Archivos = localdir.listFiles();
	    // listFiles() returns null when the folder does not exist yet or cannot be read: no archive
	    // is counted then.
	    for (cn = 0; Archivos != null && cn < Archivos.length; cn++) {
	      if (!Archivos[cn].isDirectory())
	      if ((Archivos[cn].getName()).matches(nombre+".[0-9]+.ZIP")) {
	        correlativo = correlativo + 1;
	      }
	    }

	    // Numbers below 10 get a leading zero, so 3 existing archives give "04" and 9 give "10".
	    numero="" + correlativo;  if(correlativo<10) numero="0"+numero; 
	    return ruta + "." + numero + ".ZIP";

	  }
    public static void hasHardwareKeyBoard(Activity Ctx){
    }  
    /**
     * True only for a trimmed string of 8 to 10 characters that parses as dd/MM/yyyy, so
     * "1/1/2024" is accepted.
     */
    public static boolean isDate(String Fecha){
		boolean retorno=false;
		if(Fecha!=null){
			if(Fecha.trim().length()>=8 && Fecha.trim().length()<=10){
				SimpleDateFormat sdfin = new SimpleDateFormat("dd/MM/yyyy");
				// Strict parsing rejects impossible dates such as 31/02/2024 instead of rolling
				// them forward.
				sdfin.setLenient(false);
				try {
					sdfin.parse(Fecha.trim());
					retorno=true;
				} catch (ParseException e) {
					retorno=false;
				}
			}
		}
		return retorno;
	}
	/**
	 * True when Key parses as a Java int; null, blanks, decimals and values outside the int range
	 * give false.
	 */
	public static boolean isNumber(String Key){
		  boolean retorno;
		try {
			Integer.valueOf(Key);
			retorno=true;
		} catch (Exception e) {
			retorno=false;
		}
		  return retorno;
	  }
	/**
	 * True when the package named in the call is installed on the device; it needs MainContext to
	 * be set.
	 */
	public static boolean isTecnico() {
		boolean retorno = true;
		try {
			MainContext.getPackageManager().getPackageInfo("droid.lanzador.main", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException _e) {
			retorno=false;
		}
		return retorno;
	}
    /**
     * Replaces the shared instance without closing the previous one; later getAEData calls return
     * this new one.
     */
    public static AndroidEdit openAEData(String ConexionString) {
		AEData = new AndroidEdit(ConexionString);
		return AEData;
	}
	/**
	 * Must run before any helper that reads resources, storage paths or the keyboard service.
	 */
	public static void setMainContext(Context mainContext) {
		MainContext = mainContext;
	}
	/**
	 * Current date and time in the default time zone, not truncated to midnight.
	 */
	public static Date today()	{
    	GregorianCalendar calendar = new GregorianCalendar();
        return calendar.getTime();
    }
    public static String todayString() {
    	final Date currentTime = kerkusUtil.today();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String DateToStr = sdf.format(currentTime);
        return DateToStr;
    }
	/**
	 * Removes the launcher icon made by ShortcutIcon; the launcher matches it by the same target
	 * intent and app name.
	 */
	public static void unShortcutIcon(Context Ctx , Class Main_Class){
		   Intent shortcut= new Intent(Ctx,Main_Class);
	        shortcut.setAction(Intent.ACTION_MAIN);
	        Intent uninstall= new Intent();
	        uninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
	        uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, getApplicationName(Ctx));
	        uninstall.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
	        Ctx.sendBroadcast(uninstall);
     }
}
