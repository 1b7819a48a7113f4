package droid.eskardillo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import droid.eskardillo.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {
    private Activity activity;

    @Before
    public void preparar() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        kerkusUtil.setMainContext(activity);
    }

    @Test
    public void androidEditGuardaYRecuperaLosAjustes() throws Exception {
        // Deleting the file first makes openAEData create it again, with default keys such as
        // gmail.user.
        File archivo = new File(kerkusUtil.getProyectpathName(kerkusUtil.getString(R.string.DataComunPath)), "prueba.ini");
        archivo.delete();
        AndroidEdit ae = kerkusUtil.openAEData("prueba.ini");
        assertTrue(archivo.exists());
        assertTrue(ae.isVar("gmail.user"));
        ae.setVar("lector.puerto", "3");
        ae.setVar("ganaderia.uagcyl", "true");
        ae.setVar("instalacion.guid", "g-1");
        assertEquals(3, ae.getInt("lector.puerto"));
        assertTrue(ae.getBoolean("ganaderia.uagcyl"));
        assertFalse(ae.isVar("nada"));
        // A missing key reads as 0, not as an error.
        assertEquals(0, ae.getInt("nada"));
        assertTrue(ae.Commit());
        String contenido = new String(Files.readAllBytes(archivo.toPath()));
        // Values are stored in Base64 on CRLF lines: "3" is written as "Mw==".
        assertTrue(contenido.contains("\r\nlector.puerto=" + kerkusUtil.Encode64("3") + "\r\n"));

        ae.setVar("lector.puerto", "4");
        // RollBack returns to the last committed value, "3", not the uncommitted "4".
        ae.RollBack();
        assertEquals("3", ae.getVar("lector.puerto"));
        // A line with no value, written outside AndroidEdit, reads as defined with "".
        Files.write(archivo.toPath(), "vacio=\r\n".getBytes(), StandardOpenOption.APPEND);
        AndroidEdit otro = new AndroidEdit("prueba.ini");
        assertEquals("true", otro.getVar("ganaderia.uagcyl"));
        assertTrue(otro.isVar("vacio"));
        assertEquals("", otro.getVar("vacio"));
        // "g-1" is the value set for instalacion.guid, and no key has that name.
        assertTrue(otro.isDefined("g-1"));
        assertFalse(otro.isDefined("g-2"));
    }

    @Test
    public void codePAISConvierteElPrefijoDelPais() {
        codePAIS.init(activity);
        // The 0724 prefix becomes ES and takes the place of those four digits.
        assertEquals("ES000000012345", codePAIS.convert("0724000000012345"));
        // An unknown prefix and a 15-digit code are both left unchanged.
        assertEquals("9999000000012345", codePAIS.convert("9999000000012345"));
        assertEquals("072400000001234", codePAIS.convert("072400000001234"));
        // init must not leave a codepais.txt in the download folder.
        assertFalse(new File(kerkusUtil.getProyectpathName(kerkusUtil.getString(R.string.DownloadPath)) + "codepais.txt").exists());
    }

    @Test
    public void encode64YDecode64SonInversos() {
        assertEquals("TWFu", kerkusUtil.Encode64("Man"));
        assertEquals("Hola, señor=1", kerkusUtil.Decode64(kerkusUtil.Encode64("Hola, señor=1")));
    }

    @Test
    public void fechas() {
        TimeZone zona = TimeZone.getDefault();
        // Madrid changes its clock on 30/03/2025 and on 26/10/2025. Both a 23-hour day and a
        // 25-hour day must count as one day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            assertEquals(31, kerkusUtil.DaysAfter("01/03/2025", "01/04/2025"));
            assertEquals(-31, kerkusUtil.DaysAfter("01/04/2025", "01/03/2025"));
            // Text that is not a date gives 0 from DaysAfter and comes back unchanged from
            // RelativeDay and dateSQL.
            assertEquals(0, kerkusUtil.DaysAfter("x", "01/04/2025"));
            assertEquals("27/10/2025", kerkusUtil.RelativeDay("26/10/2025", 1));
            assertEquals("28/02/2024", kerkusUtil.RelativeDay("01/03/2024", -2));
            assertEquals("x", kerkusUtil.RelativeDay("x", 1));
            assertEquals("29/02/2024", kerkusUtil.RelativeMonth("29/01/2024", 1));
            // 31/01/2023 plus one month rolls past the 28 days of February to 03/03/2023.
            assertEquals("03/03/2023", kerkusUtil.RelativeMonth("31/01/2023", 1));
            // Minus 13 months crosses back a full year and one month.
            assertEquals("15/12/2022", kerkusUtil.RelativeMonth("15/01/2024", -13));
            assertEquals("2024/03/05", kerkusUtil.dateSQL("05/03/2024"));
            assertEquals("05/03/2024", kerkusUtil.dateSQL2dformat("2024/03/05"));
            assertEquals("x", kerkusUtil.dateSQL("x"));
            // Surrounding spaces are accepted, but a day that does not exist and a short day,
            // month or year are not.
            assertTrue(kerkusUtil.isDate(" 29/02/2024 "));
            assertFalse(kerkusUtil.isDate("31/02/2020"));
            assertFalse(kerkusUtil.isDate("1/1/20"));
            assertTrue(kerkusUtil.isDate(kerkusUtil.todayString()));
            assertTrue(kerkusUtil.isNumber("-12"));
            // Only whole numbers count, with an optional minus sign.
            assertFalse(kerkusUtil.isNumber("1.5"));
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void archivosDelProyecto() throws Exception {
        String carpeta = kerkusUtil.getProyectpathName("envios/");
        assertTrue(new File(carpeta).isDirectory());
        File dato = new File(carpeta, "dato.txt");
        Files.write(dato.toPath(), "hola".getBytes());
        String zip = kerkusUtil.getnumFileName("envios/", "ENV", "/AB12");
        // The "12" of "/AB12" goes into the name. The sequence starts at 01, and dato.txt in the
        // same folder does not raise it.
        assertEquals(carpeta + "ENV12.01.ZIP", zip);
        // A file that does not exist is skipped and the zip is still made, with one entry.
        assertTrue(kerkusUtil.addToZip(zip, new ArrayList<>(Arrays.asList(dato.getPath(), carpeta + "falta.txt"))));
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(1, z.size());
            assertEquals("hola", new String(z.getInputStream(z.getEntry("dato.txt")).readAllBytes()));
        }
        // The zip just written raises the sequence to 02.
        assertEquals(carpeta + "ENV12.02.ZIP", kerkusUtil.getnumFileName("envios/", "ENV", "/AB12"));
        // Con una carpeta en localpath se cuentan los archivos de esa carpeta, que aún puede no existir
        String salida = kerkusUtil.getnumFileName("envios/", "salida/", "/AB12");
        assertEquals(carpeta + "salida/12.01.ZIP", salida);
        new File(carpeta, "salida").mkdirs();
        assertTrue(new File(salida).createNewFile());
        assertEquals(carpeta + "salida/12.02.ZIP", kerkusUtil.getnumFileName("envios/", "salida/", "/AB12"));
        kerkusUtil.DeleteRecursive(carpeta);
        // DeleteRecursive empties the folder but leaves the folder itself.
        assertEquals(0, new File(carpeta).list().length);
    }

    @Test
    public void ayudasDeAndroid() {
        InputMethodManager teclado = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText campo = new EditText(activity);
        teclado.showSoftInput(campo, 0);
        kerkusUtil.OpenTeclado(campo);
        kerkusUtil.CloseTeclado();
        assertFalse(shadowOf(teclado).isSoftInputVisible());

        kerkusUtil.ShortcutIcon(activity, Activity.class, android.R.drawable.sym_def_app_icon);
        kerkusUtil.unShortcutIcon(activity, Activity.class);
        List<Intent> enviados = shadowOf(activity.getApplication()).getBroadcastIntents();
        String nombre = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // The shortcut calls send install and then uninstall as the last two broadcasts.
        Intent alta = enviados.get(enviados.size() - 2);
        Intent baja = enviados.get(enviados.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", alta.getAction());
        assertEquals(nombre, alta.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", baja.getAction());
        assertEquals(nombre, baja.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        assertFalse(kerkusUtil.isTecnico());
        PackageInfo lanzador = new PackageInfo();
        lanzador.packageName = "droid.lanzador.main";
        shadowOf(activity.getPackageManager()).installPackage(lanzador);
        // isTecnico turns true only once droid.lanzador.main is installed.
        assertTrue(kerkusUtil.isTecnico());

        assertEquals("download/", kerkusUtil.getString(R.string.DownloadPath));
        // Looking up by resource name gives the same text as looking up by id.
        assertEquals("download/", kerkusUtil.getString("DownloadPath"));
    }
}
