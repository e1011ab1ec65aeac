/*
 * Checks UriHelper's matching of content Uris against a path tree read from annotated nested
 * classes: which Uri forms each operation accepts, which same-named entry wins for an API version,
 * required and unsupported query params, and leaving out paths not in the supported set. setUp
 * reads Api's paths, indexes them by API class and builds a helper for authority "a" that supports
 * all of them, and match passes an operation bit and an API version each time. A second helper
 * built from two trees checks that a child path is chosen by version too.
 */
package com.sonyericsson.socialengine.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.Path.QueryParam;
import com.sonyericsson.socialengine.provider.UriHelper.MatchInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UriHelperTest {

    /**
     * Rows is a collection with query, insert and open for reading; One is a single row with query
     * only; V1 and V3 share the name v from versions 1 and 3; New starts at version 5; Req has a
     * required q and an optional p.
     */
    static final class Api {
        @Path(name = "rows", cardinality = 4, operations = 1 | 2 | 16)
        static final class Rows {
        }

        @Path(name = "one", operations = 1)
        static final class One {
        }

        @Path(name = "v", operations = 1, fromVersion = 1)
        static final class V1 {
        }

        @Path(name = "v", operations = 1, fromVersion = 3)
        static final class V3 {
        }

        @Path(name = "new", operations = 1, fromVersion = 5)
        static final class New {
        }

        @Path(name = "req", operations = 1, queryParams = {
                @QueryParam(name = "q", required = true), @QueryParam(name = "p")})
        static final class Req {
        }
    }

    /** With NewerP after it: two "p" entries whose children both make "p/c" */
    static final class OlderP {
        @Path(name = "p", operations = 1, fromVersion = 1)
        static final class P {
            @Path(name = "c", operations = 1, fromVersion = 1)
            static final class C {
            }
        }
    }

    static final class NewerP {
        @Path(name = "p", operations = 1, fromVersion = 3)
        static final class P {
            @Path(name = "c", operations = 1, fromVersion = 3)
            static final class C {
            }
        }
    }

    /**
     * Api's top-level entries by API class, so a test can tell which entry a match chose.
     */
    private final Map<Class<?>, PathEntry> mEntries = new HashMap<Class<?>, PathEntry>();

    private UriHelper mHelper;

    @Before
    public void setUp() throws Exception {
        List<PathEntry> paths = MetadataReader.getPaths(Api.class, null);
        for (PathEntry pe : paths) {
            mEntries.put(pe.getApiClass(), pe);
        }
        // Every top-level entry is supported, so nothing is left out unless a test builds its own
        // helper.
        mHelper = new UriHelper(paths, "a", new HashSet<PathEntry>(paths));
    }

    private MatchInfo match(String path, int operation, int version) {
        return mHelper.match(Uri.parse("content://a/" + path), operation, version);
    }

    @Test
    public void matchesCollectionAndRowFormsPerOperation() {
        // Rows has cardinality 4, so rows/7 is the single-row form and 7 its id.
        assertTrue(match("rows/7", 1, 1).isSingleRow());
        assertEquals("7", match("rows/7", 1, 1).getId());
        assertFalse(match("rows", 1, 1).isSingleRow());
        // Insert, 2, matches only the collection form, and open for reading, 16, only the row
        // form.
        assertTrue(match("rows", 2, 1) != null && match("rows/7", 2, 1) == null);
        assertTrue(match("rows", 16, 1) == null && match("rows/7", 16, 1) != null);
        // One has cardinality 1, so it takes no id segment.
        assertTrue(match("one", 1, 1) != null && match("one/7", 1, 1) == null);
        // One declares only query, so insert matches nothing.
        assertNull(match("one", 2, 1));
        assertTrue(mHelper.isOperationSupported(16, mEntries.get(Api.Rows.class)));
        // Rows' operations 1 | 2 | 16 leave out delete, 4.
        assertFalse(mHelper.isOperationSupported(4, mEntries.get(Api.Rows.class)));
    }

    @Test
    public void choosesNewestUsableVersion() throws Exception {
        // At version 2 V3 is not yet available, so V1 wins; at version 3 the newer V3 wins.
        assertSame(mEntries.get(Api.V1.class), match("v", 1, 2).getPathEntry());
        assertSame(mEntries.get(Api.V3.class), match("v", 1, 3).getPathEntry());
        // New exists only from version 5, so version 4 finds no path.
        assertNull(match("new", 1, 4));
        assertTrue(match("new", 1, 5) != null);

        List<PathEntry> paths = new ArrayList<PathEntry>(MetadataReader.getPaths(OlderP.class, null));
        paths.addAll(MetadataReader.getPaths(NewerP.class, null));
        Set<PathEntry> supported = new HashSet<PathEntry>(paths);
        // Children are added to the supported set as well, since a path left out of it never
        // matches.
        for (PathEntry pe : paths) {
            supported.addAll(pe.getChildPaths());
        }
        UriHelper helper = new UriHelper(paths, "a", supported);
        // Both p entries have a child c; at version 3 the one from NewerP, fromVersion 3, is
        // expected.
        assertEquals(3, helper.match(Uri.parse("content://a/p/c"), 1, 3).getPathEntry()
                .getFromVersion());
    }

    @Test
    public void needsRequiredQueryParam() {
        // q is required, so a Uri without it matches nothing.
        assertNull(match("req", 1, 1));
        assertTrue(match("req?q=x", 1, 1) != null);
    }

    @Test
    public void leavesOutPathsNotSupported() {
        List<PathEntry> paths = Arrays.asList(mEntries.get(Api.One.class));
        // An empty supported set makes One unmatchable, although its annotation allows query.
        UriHelper helper = new UriHelper(paths, "a", Collections.<PathEntry>emptySet());
        assertNull(helper.match(Uri.parse("content://a/one"), 1, 1));
    }

    @Test
    public void rejectsUnsupportedQueryParams() {
        PathEntry req = mEntries.get(Api.Req.class);
        // p is declared on Req while x is not.
        assertTrue(mHelper.isQueryParamSupported(req, "p"));
        assertFalse(mHelper.isQueryParamSupported(req, "x"));
        Map<PathEntry, List<String>> unsupported = new HashMap<PathEntry, List<String>>();
        unsupported.put(req, Arrays.asList("p"));
        // The four-argument form adds each path's unsupported params, so p is refused for Req
        // while q stays accepted.
        UriHelper helper = new UriHelper(Arrays.asList(req), "a",
                new HashSet<PathEntry>(Arrays.asList(req)), unsupported);
        assertFalse(helper.isQueryParamSupported(req, "p"));
        assertTrue(helper.isQueryParamSupported(req, "q"));
    }
}
