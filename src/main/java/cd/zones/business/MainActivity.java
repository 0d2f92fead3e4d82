package cd.zones.business;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins locaux enregistrés avant la création du pont.
        registerPlugin(OuvrirApplicationPlugin.class);
        // registerPlugin must run before super.onCreate, which builds the bridge from registered
        // plugins.
        registerPlugin(ApplicationsAndroidPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
