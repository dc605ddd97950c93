package org.talnotia;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.prilevel.androidtools.network.HttpHelper;

import org.xbill.DNS.config.AndroidResolverConfigProvider;

import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.CarTypesHolder;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.db.MainDBAdapter;
import org.talnotia.protocol.AnswerProtocol;

/**
 * Creates the state every screen reads, before any screen starts: the functions, the client, the
 * answer handlers, the HTTP helper, the car types, the server config and the DNS lookup's context,
 * and applies the stored language.
 */
public class TalnoTia extends Application {

    /**
     * The app's car types. CarTypesHolder updates only the ids already in its list from the
     * database, so the list is seeded with these.
     */
    private static final int[] CAR_TYPE_IDS = {1, 2, 4, 8};

    @Override
    protected void attachBaseContext(Context base) {
        Functions.setInstance();
        // One client for the whole run: every protocol handler keeps the one it finds here.
        ClientHolder client = new ClientHolder();
        client.setDeviceId(Settings.Secure.getString(base.getContentResolver(), Settings.Secure.ANDROID_ID));
        client.setAppVersion(Functions.getInstance().getPackageInfo(base, 0).versionCode);
        StaticVariables.setClient(client);
        // Puts the stored language into the client and applies its locale.
        super.attachBaseContext(Functions.getInstance().changeLanguage(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handlers read the client in their constructors, so they are made after it.
        AnswerProtocol.load();
        HttpHelper.setInstance(new HttpHelper(this));

        CarTypesHolder carTypes = new CarTypesHolder();
        for (int id : CAR_TYPE_IDS) {
            carTypes.getList().add(new CarTypeHolder(id));
        }
        carTypes.setList(this);
        StaticVariables.setCarTypes(carTypes);

        // Initialize reloads these only when the server sends new data.
        Configs.getInstance().load(MainDBAdapter.getInstance(this));

        // On a device the SRV lookup of the dispatch server finds the DNS servers through this.
        AndroidResolverConfigProvider.setContext(this);
    }
}
