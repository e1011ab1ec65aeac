/*
 * Checks that MetadataReader builds the engine's path tree from SocialEngineApi's annotations with
 * names, cardinalities, operations and query params intact, and that it refuses an annotation with
 * an empty name or a cardinality other than 1 or 4.
 */
package com.sonyericsson.socialengine.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.MetadataParseException;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.api.metadata.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataReaderTest {

    /**
     * One annotated nested class whose empty name getPaths refuses.
     */
    static final class NoName {
        @Path(name = "", operations = 1)
        static final class Bad {
        }
    }

    /**
     * Cardinality 2 is neither single row (1) nor collection (4).
     */
    static final class BadCardinality {
        @Path(name = "x", cardinality = 2, operations = 1)
        static final class Bad {
        }
    }

    @Test
    public void readsEngineTree() throws Exception {
        List<PathEntry> roots = MetadataReader.getPaths(SocialEngineApi.class, null);
        // Only Plugins is annotated directly in SocialEngineApi, so one root holds the whole tree.
        assertEquals(1, roots.size());
        PathEntry plugins = roots.get(0);
        assertEquals("plugins", plugins.getName());
        assertEquals(4, plugins.getCardinality());
        assertEquals(2, plugins.getChildPaths().size());
        // getDeclaredClasses promises no order, so each child is identified by its API class
        // rather than by its position.
        for (PathEntry child : plugins.getChildPaths()) {
            if (child.getApiClass() == SocialEngineApi.Plugins.Items.class) {
                assertEquals("items", child.getName());
                // Items' operations include 64, call, and its queryParams name limit.
                assertTrue(child.isSupported(64) && child.hasQueryParam("limit"));
            } else {
                assertEquals(SocialEngineApi.Plugins.MetaData.class, child.getApiClass());
                assertEquals(1, child.getCardinality());
                // MetaData's operations are 1 | 8, query and update, so bit 8 is set and bit 2,
                // insert, is not.
                assertTrue(child.isSupported(8));
                assertFalse(child.isSupported(2));
            }
        }
    }

    @Test
    public void refusesBadAnnotations() {
        for (Class<?> api : new Class<?>[] {NoName.class, BadCardinality.class}) {
            try {
                MetadataReader.getPaths(api, null);
                fail(api.getName());
            } catch (MetadataParseException expected) {
                // An empty name or a cardinality other than 1 or 4 makes no path
            }
        }
    }
}
