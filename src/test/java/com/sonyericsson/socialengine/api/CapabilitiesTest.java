/*
 * Checks that getSupportedPathsAndApis refuses bad capabilities XML with the matching exception
 * type, using the children of the engine's plugins path as root paths.
 */
package com.sonyericsson.socialengine.api;

import static org.junit.Assert.fail;

import android.util.Xml;

import com.sonyericsson.socialengine.api.metadata.MetadataReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class CapabilitiesTest {

    private static void assertRefused(String xml, Class<? extends Exception> error)
            throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        try {
            // Only meta_data and items are under plugins here, so those are the only classes that
            // can name a supported API.
            Capabilities.getSupportedPathsAndApis(parser,
                    MetadataReader.getPaths(SocialEngineApi.class, null).get(0).getChildPaths());
            fail(xml);
        } catch (Exception e) {
            if (!error.isInstance(e)) {
                // A different exception is rethrown, so the test fails with it rather than
                // passing.
                throw e;
            }
        }
    }

    @Test
    public void refusesUnreadableXmlAndNamelessElements() throws Exception {
        // The cut-off document makes the parser throw, which getSupportedPathsAndApis turns into
        // ParseError.
        assertRefused("<capabilities><api name=", Capabilities.ParseError.class);
        assertRefused("<capabilities><api/></capabilities>", Capabilities.ParseError.class);
    }

    @Test
    public void refusesClassesThatAreNoPluginPath() throws Exception {
        assertRefused("<capabilities><api name=\"no.such.Api\"/></capabilities>",
                Capabilities.PathError.class);
        // Plugins loads as a class, but findPath only searches its children, so it is no path
        // under plugins.
        assertRefused("<capabilities><api name=\"" + SocialEngineApi.Plugins.class.getName()
                + "\"/></capabilities>", Capabilities.PathError.class);
    }
}
