/*
 * Opens Realm files by name, caching one configuration per name. It fetches or creates the single
 * Settings and ViewPrefsCache rows, deletes the personal realm file, copies classes between realms
 * and deletes objects through ICascadable. Callers own each Realm that getRealm returns and must
 * close it. Helpers that take a Realm leave it open, except copyRealmToRealm, which closes both.
 * The cascade deletes must run inside a write transaction on the object's realm.
 */
package org.ixsadex.airforceleaders.model;

import android.content.Context;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.model.vo.Settings;
import org.ixsadex.airforceleaders.model.vo.ViewPrefsCache;
import org.ixsadex.airforceleaders.util.TagUtil;

public class RealmHelper
{
    private static final String TAG = TagUtil.getShortTag(RealmHelper.class.getCanonicalName());
    private static byte[] _key = null;
    public final static String MAIN_REALM = "main.realm";
    public final static String PRIVATE_REALM = "personal.realm";
    public final static String SHARED_PREFS = "afms_settings";

    /**
     * Returns the first Settings row, creating an empty one in its own transaction when none
     * exists. On any exception it shows a short toast and returns what was assigned so far, which
     * may be null.
     */
    public static Settings getSettings(Context ctx, Realm realm)
    {
        Settings settings = null;
        try
        {
            settings = realm.where(Settings.class).findFirst();
            // beginTransaction throws if the realm is already in a transaction; that case ends in
            // the catch below.
            if (settings == null) {
                realm.beginTransaction();
                settings = realm.createObject(Settings.class);
                realm.commitTransaction();
            }
        }
        catch (Exception e)
        {
            Toast.makeText(ctx, ctx.getString(R.string.errorInitializing), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return settings;
    }

    private static byte[] getKey()
    {
        return _key;
    }

    public static void setUnitTesting(boolean value)
    {
        _unitTesting = value;
    }
    public static boolean getUnitTesting()
    {
        return _unitTesting;
    }
    private static boolean _unitTesting = false;


    /**
     * Holds one configuration per realm name, built on first use and reused by every later
     * getRealm for that name. The method is synchronized because this map is shared across
     * threads.
     */
    private static HashMap<String, RealmConfiguration> configs = new HashMap<String, RealmConfiguration>();
    public static synchronized Realm getRealm(Context ctx, String realmName)
    {
        if (!configs.containsKey(realmName))
        {
            // deleteRealmIfMigrationNeeded wipes the file when the schema changes, so stored data
            // is lost on such an upgrade rather than migrated.
            RealmConfiguration.Builder confBuilder = new RealmConfiguration.Builder()
                    .name(realmName)
                    .deleteRealmIfMigrationNeeded();

            //the private realm is encrypted
            if (realmName == PRIVATE_REALM)
                confBuilder = confBuilder.encryptionKey(getKey());

            configs.put(realmName, confBuilder.build());
        }
        // Each call returns an instance the caller must close; Realm counts open instances per
        // thread.
        Realm realm = Realm.getInstance(configs.get(realmName));

        try
        {
            // Auto refresh needs a Looper thread. On other threads setAutoRefresh throws, and the
            // empty catch returns the realm without it.
            if (!realm.isAutoRefresh())
                realm.setAutoRefresh(true);
        }
        catch (Exception e) {}

        return realm;
    }


    public static Realm getRealm(Context ctx) { return getRealm(ctx, MAIN_REALM); }

    public static Realm getPrivateRealm(Context ctx)
    {
        return getRealm(ctx, PRIVATE_REALM);
    }


    /**
     * Opens the personal realm only to read its configuration, then closes it, since
     * Realm.deleteRealm refuses while instances of that file are open. Any instance still held
     * elsewhere blocks the delete.
     */
    public static void deletePrivateRealm(Context ctx)
    {
        Realm realm = getPrivateRealm(ctx);
        RealmConfiguration config = realm.getConfiguration();
        realm.close();
        Realm.deleteRealm(config);
    }


    //Allows copying from private realm to a regular realm and vice-versa.
    private static void copyRealmToRealm(Realm sourceRealm, Realm targetRealm, Collection<Class<? extends RealmObject>> classes)
    {
        // Each class is cleared in the target in its own committed transaction, then all source
        // results are copied in one transaction. A failure while copying therefore leaves those
        // classes empty in the target.
        List<RealmResults<? extends RealmObject>> sourceResults = new ArrayList<RealmResults<? extends RealmObject>>();

        for (Class<? extends RealmObject> clazz : classes)
        {
            targetRealm.beginTransaction();
            //delete all on target right away
            targetRealm.delete(clazz);
            targetRealm.commitTransaction();
            sourceResults.add(sourceRealm.where(clazz).findAll());
        }
        targetRealm.beginTransaction();

        for (RealmResults<? extends RealmObject> item : sourceResults)
        {

            // The results are still live here because the source realm stays open until the end.
            targetRealm.copyToRealm(item);
        }
        targetRealm.commitTransaction();

        // Both realms are closed here, so callers must not use them afterwards.
        targetRealm.close();
        sourceRealm.close();
    }







    /**
     * Returns the single ViewPrefsCache row, creating it in a transaction when the table is empty.
     * The object stays valid only while realm is open.
     */
    public static ViewPrefsCache getViewPrefsCache(Context ctx, Realm realm)
    {
        ViewPrefsCache cache;

        if (realm.where(ViewPrefsCache.class).findAll().size() == 0)
        {
            realm.beginTransaction();
            cache = realm.createObject(ViewPrefsCache.class);
            realm.commitTransaction();
        }
        else
            cache = realm.where(ViewPrefsCache.class).findFirst();

        return cache;
    }

    /**
     * Copies the list to an array first, because deleting a managed object also removes it from
     * every RealmList that holds it, which would shift the live list mid-loop. Objects are deleted
     * from last to first.
     */
    public static void cascadeDeleteRealmList(RealmList<? extends RealmObject> list)
    {
        if (list != null)
        {
            RealmObject[] objects = list.toArray(new RealmObject[list.size()]);
            for (int ii = objects.length - 1; ii >= 0; ii--)
            {
                cascadeDeleteRealmObject(objects[ii]);
            }
        }

    }

    /**
     * ICascadable objects delegate to their own cascadeDelete, and others are deleted directly;
     * null does nothing.
     */
    public static void cascadeDeleteRealmObject(RealmObject obj)
    {
        if (obj != null)
        {
            if (obj instanceof ICascadable)
                ((ICascadable) obj).cascadeDelete();
            else
                obj.deleteFromRealm();
        }
    }


}
