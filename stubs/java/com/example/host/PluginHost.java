/*
 * Host completion, not engine code: plays the device around the engine under Robolectric, for
 * the content shell and the tests alike. It installs the stand-in plugin package (stubs/plugin)
 * as an installer does, starts the engine's provider from its manifest as Android does at process
 * start, and lets the engine's background work finish after each step, handing each started
 * service intent to the service that it resolves to.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import com.sonyericsson.socialengine.api.SocialEngineApi;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PluginHost {

    public static final String PLUGIN_PACKAGE = "com.example.plugin";

    public static final String ENGINE_AUTHORITY = "com.sonyericsson.socialengine";

    public static final String NOTIFY_CHANGE = "com.sonyericsson.socialengine.NOTIFY_CHANGE";

    private static final String ACCESS_ENGINE = "com.sonyericsson.socialengine.ACCESS_ENGINE";

    /** Changes notified under content://com.sonyericsson.socialengine/plugins */
    public final List<Uri> notified = Collections.synchronizedList(new ArrayList<Uri>());

    /** NOTIFY_CHANGE broadcasts received */
    public final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final PackageManager mPackageManager = mApp.getPackageManager();

    private final ExecutorService mTaskPool = Executors.newCachedThreadPool();

    private final List<Future<?>> mTasks = Collections.synchronizedList(new ArrayList<Future<?>>());

    private ServiceController<? extends Service> mService;

    private int mStartId;

    /**
     * Installs the plugin package, then starts the engine in a new process and waits for its
     * plugin scan.
     */
    public PluginHost() throws Exception {
        installPackage();
        ShadowPausedAsyncTask.overrideExecutor(task -> mTasks.add(mTaskPool.submit(task)));
        mApp.getContentResolver().registerContentObserver(SocialEngineApi.PLUGINS_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        notified.add(uri);
                    }
                });
        shadowOf(mApp).grantPermissions(ACCESS_ENGINE);
        IntentFilter filter = new IntentFilter(NOTIFY_CHANGE);
        filter.addDataScheme("content");
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // A new process starts without the previous one's plugin manager
        Field manager = PluginManagerFactory.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        manager.set(null, null);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ContentProviderClient engine =
                mApp.getContentResolver().acquireContentProviderClient(ENGINE_AUTHORITY);
        engine.close();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The plugin scan's loader thread
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join();
            }
        }
        settle();
    }

    /** Reinstalls the plugin package and sends PACKAGE_ADDED, as Android does */
    public void install() throws Exception {
        installPackage();
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED);
    }

    /** Uninstalls the plugin package and sends PACKAGE_REMOVED, as Android does */
    public void remove() {
        shadowOf(mPackageManager).removePackage(PLUGIN_PACKAGE);
        ShadowPackageManager.resources.remove(PLUGIN_PACKAGE);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
    }

    /** Starts the service that the intent resolves to, as `am startservice` would */
    public void startService(Intent intent) {
        mApp.startService(intent);
        settle();
    }

    /**
     * Lets the engine's work finish: the main looper, the plugin manager's worker thread, the
     * tasks of the engine's service, and each service intent started meanwhile.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof HandlerThread && t.isAlive()
                        && "PluginManagerHandler".equals(t.getName())) {
                    shadowOf(((HandlerThread) t).getLooper()).idle();
                }
            }
            busy = !mTasks.isEmpty();
            while (!mTasks.isEmpty()) {
                try {
                    mTasks.remove(0).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
                mService.destroy();
                mService = null;
            }
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                deliverService(intent);
                busy = true;
            }
        }
    }

    private void deliverService(Intent intent) {
        ResolveInfo info = mPackageManager.resolveService(intent, 0);
        if (info == null) {
            return;
        }
        if (mService == null) {
            try {
                mService = Robolectric.buildService(
                        Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent)
                        .create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void installPackage() throws Exception {
        PackageInfo info = mPackageManager.getPackageArchiveInfo(System.getProperty("plugin.apk"),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA
                        | PackageManager.GET_PERMISSIONS);
        // Granting the requested permissions is the installer's part
        info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(mPackageManager).installPackage(info);
        // For android.resource Uris of the package
        ShadowPackageManager.resources.put(PLUGIN_PACKAGE,
                mApp.createPackageContext(PLUGIN_PACKAGE, 0).getResources());
    }

    private void sendPackageBroadcast(String action) {
        mApp.sendBroadcast(new Intent(action, Uri.fromParts("package", PLUGIN_PACKAGE, null)));
        settle();
    }
}
