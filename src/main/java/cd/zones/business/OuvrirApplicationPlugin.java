package cd.zones.business;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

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
 * Ouverture native d'une application de la plateforme Zones Business.
 *
 * L'Intent fixe explicitement le package cible via setPackage() : seule
 * l'application attendue peut être lancée. Une activité absente ou une
 * SecurityException produit ouvert=false sans exception.
 */
@CapacitorPlugin(name = "OuvrirApplication")
public class OuvrirApplicationPlugin extends Plugin {

    /**
     * Paquets Android de la plateforme Zones Business autorisés à être ouverts
     * (prod + dev).
     */
    static final Set<String> PAQUETS_AUTORISES = Collections.unmodifiableSet(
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
     * Vérifie que l'adresse cible est en https, avec un hôte non vide et sans
     * userinfo (risque de confusion d'adresse, e.g.
     * https://app.example@autre.example).
     */
    static boolean adresseAcceptee(Uri adresse) {
        return adresse != null
            && "https".equals(adresse.getScheme())
            && adresse.getHost() != null
            && !adresse.getHost().isEmpty()
            && adresse.getUserInfo() == null;
    }

    /**
     * Ouvre l'application cible dans le package Android autorisé.
     *
     * Arguments acceptés : url (adresse https), package
     * (nom de paquet Android de la liste blanche ci-dessus).
     * Retour : { ouvert: boolean }.
     */
    @PluginMethod
    public void ouvrirDansApplication(PluginCall call) {
        JSObject resultat = new JSObject();
        resultat.put("ouvert", false);
        try {
            String url = call.getString("url");
            String paquet = call.getString("package");

            // Both arguments are required. The allow-list is checked before the URL is parsed.
            if (url == null || paquet == null || !PAQUETS_AUTORISES.contains(paquet)) {
                // Paquet absent ou non autorisé : résultat sûr.
                call.resolve(resultat);
                return;
            }

            Uri adresse = Uri.parse(url);
            if (!adresseAcceptee(adresse)) {
                call.resolve(resultat);
                return;
            }

            Intent intention = new Intent(Intent.ACTION_VIEW, adresse);
            // Resolution is limited to this package. If it has no matching activity, startActivity
            // throws ActivityNotFoundException instead of falling back to another app.
            intention.setPackage(paquet);
            // Only activities that declare CATEGORY_BROWSABLE for this URL can match.
            intention.addCategory(Intent.CATEGORY_BROWSABLE);
            intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intention);
            resultat.put("ouvert", true);
        } catch (ActivityNotFoundException e) {
            // Application absente.
            resultat.put("ouvert", false);
        } catch (SecurityException e) {
            // SecurityException is a RuntimeException, so both handlers give the same result:
            // ouvert=false.
            resultat.put("ouvert", false);
        } catch (RuntimeException e) {
            resultat.put("ouvert", false);
        }
        call.resolve(resultat);
    }
}
