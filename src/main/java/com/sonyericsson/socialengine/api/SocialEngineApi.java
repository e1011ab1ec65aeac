package com.sonyericsson.socialengine.api;

import android.net.Uri;

import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.Path.QueryParam;

/**
 * The engine's Uris and path tree. Each path class below plugins is an API that a plugin can
 * implement and name in its capabilities.
 */
public final class SocialEngineApi {

    public static final Uri ROOT_URI = Uri.parse("content://com.sonyericsson.socialengine");

    public static final Uri PLUGINS_URI = Uri.withAppendedPath(ROOT_URI, "plugins");

    private SocialEngineApi() {
    }

    /**
     * plugins/&lt;authority&gt;: the plugins, each addressed by its authority
     */
    @Path(name = "plugins", cardinality = 4, operations = 1 | 8 | 16)
    public static final class Plugins {

        /**
         * One row whose first column is the enabled flag: 1 enabled, anything else disabled
         */
        @Path(name = "meta_data", operations = 1 | 8)
        public static final class MetaData {
        }

        /**
         * A plugin's items
         */
        @Path(name = "items", cardinality = 4, operations = 1 | 2 | 4 | 8 | 16 | 32 | 64,
                queryParams = @QueryParam(name = "limit"))
        public static final class Items {
        }
    }
}
