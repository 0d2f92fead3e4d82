package cd.zones.business;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lecture de l'état des applications de la plateforme Zones Business.
 *
 * Expose côté JavaScript deux appels :
 *  - etatApplication       : retourne installee + versionCode pour un package
 *    donné, dans la liste des paquets éligibles (sinon installee=false sans
 *    exception). versionCode est aligné sur Android (getLongVersionCode sur
 *    API 28+, sinon versionCode) et numérique.
 *  - ouvrirReglagesNotifications : ouvre l'écran système de notifications de
 *    l'application (repli sur les détails de l'application). Cette action ne
 *    prend aucune entrée : elle vise toujours l'application elle-même.
 */
@CapacitorPlugin(name = "ApplicationsAndroid")
public class ApplicationsAndroidPlugin extends Plugin {

    /**
     * Paquets Android de la plateforme Zones Business éligibles à la détection
     * (paquets prod + dev).
     */
    static final Set<String> PAQUETS_MARKETPLACE = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "cd.pme.creer",
            "cd.pme.creer.dev",
            "cd.chancepme.app",
            "cd.chancepme.app.dev",
            "cd.erpcd.app",
            "cd.erpcd.app.dev",
            "cd.pme.businessplan",
            "cd.pme.businessplan.dev"
        ))
    );

    /**
     * Retourne {installee, versionCode} pour le paquet cible.
     *
     * Arguments acceptés : package (requis — le paquet Android à interroger).
     * Retour : { installee: boolean, versionCode: number }.
     */
    @PluginMethod
    public void etatApplication(PluginCall call) {
        JSObject resultat = new JSObject();
        // installee starts false so that every early return and every caught exception resolves
        // with false; versionCode is only present when the app was found.
        resultat.put("installee", false);
        try {
            String paquet = call.getString("package");
            // Only packages in the list are looked up. A null or unlisted name gets the same
            // answer as an app that isn't installed, so callers can't tell the two apart. This
            // list matches PAQUETS_AUTORISES; a package added to only one list can be opened but
            // not detected, or the reverse.
            if (paquet == null || !PAQUETS_MARKETPLACE.contains(paquet)) {
                // Paquet absent ou non éligible : résultat sûr.
                call.resolve(resultat);
                return;
            }

            PackageManager gestionnaire = getContext().getPackageManager();
            // Flags 0 requests base info only. Throws NameNotFoundException when the package can't
            // be found, which is handled below.
            PackageInfo infos = gestionnaire.getPackageInfo(paquet, 0);
            long versionCode;
            // getLongVersionCode exists only from API 28. It puts versionCodeMajor in the high 32
            // bits, e.g. major 1 with code 5 gives 4294967301. Older releases only have the int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = infos.getLongVersionCode();
            } else {
                versionCode = infos.versionCode;
            }
            resultat.put("installee", true);
            resultat.put("versionCode", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Application absente.
            resultat.put("installee", false);
        } catch (RuntimeException e) {
            // Any other runtime failure also reports not installed, so the call resolves and never
            // rejects.
            resultat.put("installee", false);
        }
        call.resolve(resultat);
    }

    /**
     * Ouvre l'écran système de réglages de notifications de l'application.
     *
     * Tente d'abord ACTION_APP_NOTIFICATION_SETTINGS ; en cas d'échec, repli
     * sur ACTION_APPLICATION_DETAILS_SETTINGS (écran détail de l'application).
     * Aucune entrée acceptée : l'intention vise toujours le paquet de
     * l'application courante.
     *
     * Arguments acceptés : aucun.
     * Retour : { ouvert: boolean }.
     */
    @PluginMethod
    public void ouvrirReglagesNotifications(PluginCall call) {
        JSObject resultat = new JSObject();
        resultat.put("ouvert", false);
        String paquet = getContext().getPackageName();
        try {
            // On releases without this settings screen, startActivity throws
            // ActivityNotFoundException, a RuntimeException, which leads to the fallback below.
            Intent intention = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intention.putExtra(Settings.EXTRA_APP_PACKAGE, paquet);
            // Lets startActivity work even when getContext() is not an Activity.
            intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intention);
            resultat.put("ouvert", true);
        } catch (RuntimeException e) {
            // Repli sur l'écran détail de l'application.
            try {
                // The details screen takes the package as a package: URI, not as an extra.
                Intent intention = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", paquet, null)
                );
                intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intention);
                resultat.put("ouvert", true);
            } catch (RuntimeException e1) {
                // Aucun repli supplémentaire : le résultat reste à false.
                resultat.put("ouvert", false);
            }
        }
        call.resolve(resultat);
    }
}
