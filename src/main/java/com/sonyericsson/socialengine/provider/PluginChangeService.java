/*
 * Handles plugin-change start commands by updating the named plugin on a background thread and
 * then broadcasting that the engine's copy of the plugin changed. Each accepted intent increments
 * a task counter on the main thread, and each finished task decrements it in onPostExecute, also
 * on the main thread. The service stops itself once no task is still running.
 */
package com.sonyericsson.socialengine.provider;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.sonyericsson.socialengine.api.SocialEngineApi;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;
import com.sonyericsson.socialengine.provider.plugins.PluginUpdater;

/**
 * A service that updates a plugin when a plugin change is announced.
 */
public class PluginChangeService extends Service {

    private static final String ACCESS_ENGINE = "com.sonyericsson.socialengine.ACCESS_ENGINE";

    /**
     * Only touched on the main thread, so it needs no locking.
     */
    private int mNumberOfRunningThreads = 0;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.sonyericsson.socialengine.PLUGIN_CHANGED".equals(intent.getAction())) {
            handlePluginChange(intent);
        }

        // Not restarted after being killed unless new intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Runs once per finished task; while other tasks remain, the service stays alive.
     */
    void evaluateServiceShutdown() {
        mNumberOfRunningThreads--;
        if (mNumberOfRunningThreads <= 0) {
            stopSelf();
        }
    }

    private void handlePluginChange(final Intent intent) {
        mNumberOfRunningThreads++;
        final Runnable pluginChanged = new Runnable() {
            @Override
            public void run() {
                final Uri uriPluginUpdated = intent.getData();
                // Without a data URI nothing is updated, but the task still finishes and
                // decrements the counter.
                if (uriPluginUpdated != null) {
                    final String authority = uriPluginUpdated.getAuthority();
                    final PluginUpdater pu = PluginManagerFactory.getPluginUpdater();
                    pu.updatePlugin(PluginChangeService.this, authority);

                    // notify listeners that the plugin changed in the engine
                    final Uri uriOfThePluginThatWasUpdatedInSocialEngine = SocialEngineApi.PLUGINS_URI
                        .buildUpon()
                        .appendPath(uriPluginUpdated.getAuthority())
                        .build();
                    // The data URI is PLUGINS_URI plus the plugin's authority as one extra path
                    // segment, so authority "a" appends "/a".
                    final Intent notifyIntent = new Intent("com.sonyericsson.socialengine.NOTIFY_CHANGE");
                    // Also reaches receivers in packages that are stopped.
                    notifyIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    notifyIntent.setData(uriOfThePluginThatWasUpdatedInSocialEngine);
                    // Only receivers holding ACCESS_ENGINE get it.
                    sendBroadcast(notifyIntent, ACCESS_ENGINE);
                }
            }
        };

        AsyncTask<Runnable, Void, Void> task = new AsyncTask<Runnable, Void, Void>() {
            @Override
            protected Void doInBackground(final Runnable... params) {
                params[0].run();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
               evaluateServiceShutdown();
            }
        };
        // The thread pool lets several plugin changes run in parallel instead of one after
        // another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pluginChanged);
    }
}
