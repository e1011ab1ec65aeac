package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a plugin's capabilities XML resource, e.g.
 * &lt;capabilities&gt;&lt;api name="com.sonyericsson.socialengine.api.SocialEngineApi$Plugins$Items"&gt;
 * &lt;unsupported-param name="limit"/&gt;&lt;/api&gt;&lt;/capabilities&gt;
 */
public final class Capabilities {

    private static final String TAG_API = "api";

    private static final String TAG_UNSUPPORTED_PARAM = "unsupported-param";

    private static final String ATTR_NAME = "name";

    private Capabilities() {
    }

    /**
     * Thrown where the XML can't be read or an element lacks its name
     */
    public static class ParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ParseError(String message) {
            super(message);
        }
    }

    /**
     * Thrown where a named API class can't be loaded or isn't a path under plugins
     */
    public static class PathError extends Exception {
        private static final long serialVersionUID = 1L;

        public PathError(String message) {
            super(message);
        }
    }

    /**
     * What a plugin's capabilities name
     */
    public static final class PathsAndApis {
        private final Set<PathEntry> mSupportedPaths = new HashSet<PathEntry>();
        private final Map<PathEntry, List<String>> mUnsupportedParams =
                new HashMap<PathEntry, List<String>>();
        private final List<Class<?>> mApiClasses = new ArrayList<Class<?>>();

        public Set<PathEntry> getSupportedPaths() {
            return mSupportedPaths;
        }

        public Map<PathEntry, List<String>> getUnsupportedParams() {
            return mUnsupportedParams;
        }

        /**
         * @return the API classes in the order of the file
         */
        public List<Class<?>> getApiClasses() {
            return mApiClasses;
        }
    }

    /**
     * @param parser the capabilities XML
     * @param rootPaths the paths under plugins, whose entries the result holds
     * @return the supported paths, their unsupported parameters and the API classes
     * @throws ParseError where the XML can't be read or an element lacks its name
     * @throws PathError where a named class can't be loaded or isn't a path under plugins
     */
    public static PathsAndApis getSupportedPathsAndApis(XmlPullParser parser,
            List<PathEntry> rootPaths) throws ParseError, PathError {
        PathsAndApis result = new PathsAndApis();
        PathEntry current = null;
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (TAG_API.equals(parser.getName())) {
                    String className = getName(parser);
                    Class<?> api;
                    try {
                        api = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        throw new PathError("Bad API-meta data: no class " + className);
                    }
                    current = findPath(rootPaths, api);
                    if (current == null) {
                        throw new PathError("Bad API-meta data: " + className
                                + " is no path under plugins");
                    }
                    result.mSupportedPaths.add(current);
                    result.mApiClasses.add(api);
                } else if (TAG_UNSUPPORTED_PARAM.equals(parser.getName()) && current != null) {
                    List<String> params = result.mUnsupportedParams.get(current);
                    if (params == null) {
                        params = new ArrayList<String>();
                        result.mUnsupportedParams.put(current, params);
                    }
                    params.add(getName(parser));
                }
            }
        } catch (XmlPullParserException e) {
            throw new ParseError(e.getMessage());
        } catch (IOException e) {
            throw new ParseError(e.getMessage());
        }
        return result;
    }

    private static String getName(XmlPullParser parser) throws ParseError {
        String name = parser.getAttributeValue(null, ATTR_NAME);
        if (name == null || name.isEmpty()) {
            throw new ParseError("<" + parser.getName() + "> without a name");
        }
        return name;
    }

    private static PathEntry findPath(List<PathEntry> paths, Class<?> api) {
        for (PathEntry pe : paths) {
            PathEntry found = pe.getApiClass() == api ? pe : findPath(pe.getChildPaths(), api);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
