/*
 * Robolectric tests that build MainActivity and drive its Capacitor plugins by posting the same
 * JSON message the web page sends, then reading the answer from the JavaScript the bridge
 * evaluates. Each test first shapes the shadow package manager, by declaring activities with
 * intent filters or installing package infos, so the plugin sees a chosen device state. It then
 * calls appeler and checks the returned data and the next started activity. The activity and its
 * shadows are built again before every test, so no declaration carries over to another test.
 */
package cd.zones.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app and calls its plugins the way the web page does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Target package for the open and version tests; the plugin accepts it with an https address.
     */
    private static final String PAQUET = "cd.pme.creer";

    private MainActivity activite;
    private ShadowPackageManager paquets;

    @Before
    public void demarrer() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before any test runs.
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        paquets = shadowOf(activite.getPackageManager());
        // startActivity throws ActivityNotFoundException when no activity matches, as on a device.
        shadowOf(activite.getApplication()).checkActivities(true);
    }

    /** Posts the message of Capacitor.Plugins.plugin.methode(options) and returns the answer's data. */
    private JSONObject appeler(String plugin, String methode, String options) throws Exception {
        Bridge pont = activite.getBridge();
        WebView vue = pont.getWebView();
        // The bridge registers this interface on the WebView, and the shadow keeps it, so posting
        // here reaches the plugin the way page script does.
        MessageHandler interfaceJs = (MessageHandler) shadowOf(vue).getJavascriptInterface("androidBridge");
        interfaceJs.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + methode + "\",\"options\":" + options + "}");
        // The countdown is queued on the bridge's own thread after the posted call, so it fires
        // only once the plugin method has been dispatched there; the wait gives up after 10
        // seconds.
        CountDownLatch fini = new CountDownLatch(1);
        pont.execute(fini::countDown);
        assertTrue(fini.await(10, TimeUnit.SECONDS));
        // The answer is sent to the WebView through the paused main looper; idling it runs that
        // evaluation so getLastEvaluatedJavascript returns the reply.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(vue).getLastEvaluatedJavascript();
        // The reply is a call shaped like f({...}), so the text between the first '(' and the last
        // ')' is the response object.
        JSONObject reponse = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        // Refusals still arrive as successes carrying ouvert or installee set to false, so this
        // holds in the negative tests too.
        assertTrue(reponse.getBoolean("success"));
        return reponse.getJSONObject("data");
    }

    /**
     * Declares an activity named after the package, for example cd.pme.creer.Activite, and
     * attaches the filter so implicit intent resolution can find it.
     */
    private void declarerActivite(String paquet, IntentFilter filtre) throws Exception {
        ComponentName composant = new ComponentName(paquet, paquet + ".Activite");
        paquets.addActivityIfNotPresent(composant);
        paquets.addIntentFilterForActivity(composant, filtre);
    }

    private static IntentFilter filtre(String action) {
        IntentFilter filtre = new IntentFilter(action);
        // Without CATEGORY_DEFAULT, startActivity with an implicit intent would not match this
        // filter.
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        return filtre;
    }

    /** What an app declares to open web addresses, http as well, so only the plugin can refuse. */
    private static IntentFilter filtreWeb() {
        IntentFilter filtre = filtre(Intent.ACTION_VIEW);
        filtre.addCategory(Intent.CATEGORY_BROWSABLE);
        filtre.addDataScheme("https");
        filtre.addDataScheme("http");
        return filtre;
    }

    @Test
    public void demarreAvecLesDeuxPlugins() {
        Bridge pont = activite.getBridge();
        assertNotNull(pont.getPlugin("OuvrirApplication"));
        assertNotNull(pont.getPlugin("ApplicationsAndroid"));
        // The web content is served from the bridge's local address.
        assertEquals("http://localhost", shadowOf(pont.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void ouvreLAdresseDansLApplicationListee() throws Exception {
        declarerActivite(PAQUET, filtreWeb());

        JSONObject data = appeler("OuvrirApplication", "ouvrirDansApplication",
            "{\"url\":\"https://creer.example/dossier\",\"package\":\"" + PAQUET + "\"}");

        assertTrue(data.getBoolean("ouvert"));
        // The intent must be restricted to the listed package, carry the exact address, be
        // browsable and start a new task.
        Intent intention = shadowOf(activite).getNextStartedActivity();
        assertEquals(PAQUET, intention.getPackage());
        assertEquals("https://creer.example/dossier", intention.getDataString());
        assertTrue(intention.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intention.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void refuseSansOuvrir() throws Exception {
        declarerActivite(PAQUET, filtreWeb());
        declarerActivite("com.autre.app", filtreWeb());
        // Each option fails for its own reason: an unaccepted package, an http address, a URL
        // whose host is autre.example with creer.example only as user info, and an app that is not
        // installed.
        String[] options = {
            "{\"url\":\"https://creer.example\",\"package\":\"com.autre.app\"}",
            "{\"url\":\"http://creer.example\",\"package\":\"" + PAQUET + "\"}",
            "{\"url\":\"https://creer.example@autre.example\",\"package\":\"" + PAQUET + "\"}",
            // Listed and well formed, but the app is not installed.
            "{\"url\":\"https://creer.example\",\"package\":\"cd.erpcd.app\"}",
        };
        for (String option : options) {
            assertFalse(option, appeler("OuvrirApplication", "ouvrirDansApplication", option).getBoolean("ouvert"));
        }
        // None of the refusals may start an activity.
        assertNull(shadowOf(activite).getNextStartedActivity());
    }

    @Test
    public void donneLaVersionDUneApplicationInstallee() throws Exception {
        PackageInfo infos = new PackageInfo();
        infos.packageName = PAQUET;
        // 4294967301 is 2^32 + 5, beyond int range; a code cut to int would read 5, so this checks
        // the full long version code comes through.
        infos.setLongVersionCode(4294967301L);
        paquets.installPackage(infos);

        JSONObject data = appeler("ApplicationsAndroid", "etatApplication", "{\"package\":\"" + PAQUET + "\"}");

        assertTrue(data.getBoolean("installee"));
        assertEquals(4294967301L, data.getLong("versionCode"));
    }

    @Test
    public void repondNonInstalleeSansVersion() throws Exception {
        PackageInfo infos = new PackageInfo();
        infos.packageName = "com.autre.app";
        paquets.installPackage(infos);

        // PAQUET is not installed here, and com.autre.app is installed but not accepted; both
        // answer not installed, with no versionCode key.
        for (String paquet : new String[] {PAQUET, "com.autre.app"}) {
            JSONObject data = appeler("ApplicationsAndroid", "etatApplication", "{\"package\":\"" + paquet + "\"}");
            assertFalse(paquet, data.getBoolean("installee"));
            assertFalse(paquet, data.has("versionCode"));
        }
    }

    @Test
    public void ouvreLesReglagesDeNotifications() throws Exception {
        declarerActivite("com.android.settings", filtre(Settings.ACTION_APP_NOTIFICATION_SETTINGS));

        assertTrue(appeler("ApplicationsAndroid", "ouvrirReglagesNotifications", "{}").getBoolean("ouvert"));
        Intent intention = shadowOf(activite).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intention.getAction());
        // The notification screen is opened for this app through EXTRA_APP_PACKAGE.
        assertEquals("cd.zones.business", intention.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void seRabatSurLesDetailsPuisEchoue() throws Exception {
        // With no settings activity declared, both the notification screen and the details
        // fallback fail, so ouvert is false.
        assertFalse(appeler("ApplicationsAndroid", "ouvrirReglagesNotifications", "{}").getBoolean("ouvert"));
        assertNull(shadowOf(activite).getNextStartedActivity());

        IntentFilter details = filtre(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The fallback intent carries a package: URI, so the filter needs that data scheme to
        // match it.
        details.addDataScheme("package");
        declarerActivite("com.android.settings", details);

        assertTrue(appeler("ApplicationsAndroid", "ouvrirReglagesNotifications", "{}").getBoolean("ouvert"));
        Intent intention = shadowOf(activite).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intention.getAction());
        assertEquals("package:cd.zones.business", intention.getDataString());
    }
}
