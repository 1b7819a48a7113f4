package es.zensatia.amaltea.lfrfid.plugin;

import static org.junit.Assert.assertEquals;

import droid.eskardillo.PruebasHost;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LFRFIDPluginTest {
    private PruebasHost host;

    @Before
    public void preparar() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        host = new PruebasHost();
    }

    @After
    public void cerrar() {
        host.destruir();
    }

    private PluginResult iniciar(String fabricante, String modelo) {
        ShadowBuild.setManufacturer(fabricante);
        ShadowBuild.setModel(modelo);
        return host.pedir("LFRFIDPlugin", "initialize");
    }

    @Test
    public void initializeEnTerminalLF() {
        PluginResult r = iniciar("PDA", "PDA");
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        assertEquals("", r.getStrMessage());
    }
}
