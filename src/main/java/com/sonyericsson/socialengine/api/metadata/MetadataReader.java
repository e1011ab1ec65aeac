package com.sonyericsson.socialengine.api.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the path tree of an API class from the {@link Path} annotations of its nested classes.
 */
public final class MetadataReader {

    private MetadataReader() {
    }

    /**
     * Thrown where an annotation can't make a path
     */
    public static class MetadataParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public MetadataParseException(String message) {
            super(message);
        }
    }

    /**
     * One path of an API, with its child paths
     */
    public static final class PathEntry {

        /**
         * A query parameter of a path
         */
        public static final class QueryParamEntry {
            private final String mName;
            private final boolean mRequired;

            QueryParamEntry(String name, boolean required) {
                mName = name;
                mRequired = required;
            }

            public String getName() {
                return mName;
            }

            public boolean isRequired() {
                return mRequired;
            }
        }

        private final Path mPath;
        private final Class<?> mApiClass;
        private final List<QueryParamEntry> mQueryParams = new ArrayList<QueryParamEntry>();
        private final List<PathEntry> mChildPaths = new ArrayList<PathEntry>();

        PathEntry(Path path, Class<?> apiClass) {
            mPath = path;
            mApiClass = apiClass;
            for (Path.QueryParam qp : path.queryParams()) {
                mQueryParams.add(new QueryParamEntry(qp.name(), qp.required()));
            }
        }

        public String getName() {
            return mPath.name();
        }

        public int getCardinality() {
            return mPath.cardinality();
        }

        public List<PathEntry> getChildPaths() {
            return Collections.unmodifiableList(mChildPaths);
        }

        public boolean isSupported(int operation) {
            return (mPath.operations() & operation) != 0;
        }

        public int getFromVersion() {
            return mPath.fromVersion();
        }

        public List<QueryParamEntry> getQueryParams() {
            return Collections.unmodifiableList(mQueryParams);
        }

        public boolean hasQueryParam(String name) {
            for (QueryParamEntry qp : mQueryParams) {
                if (qp.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return the API class the path was read from
         */
        public Class<?> getApiClass() {
            return mApiClass;
        }
    }

    /**
     * Reads the paths that the nested classes of an API class declare, and their children.
     * @param api the API class
     * @param parent the entry that the paths are children of, or null at the top
     * @return the paths
     * @throws MetadataParseException where an annotation can't make a path
     */
    public static List<PathEntry> getPaths(Class<?> api, PathEntry parent)
            throws MetadataParseException {
        List<PathEntry> paths = new ArrayList<PathEntry>();
        for (Class<?> nested : api.getDeclaredClasses()) {
            Path path = nested.getAnnotation(Path.class);
            if (path == null) {
                continue;
            }
            if (path.name().isEmpty() || (path.cardinality() != 1 && path.cardinality() != 4)) {
                throw new MetadataParseException("Bad path annotation on " + nested.getName());
            }
            PathEntry entry = new PathEntry(path, nested);
            getPaths(nested, entry);
            paths.add(entry);
        }
        if (parent != null) {
            parent.mChildPaths.addAll(paths);
        }
        return paths;
    }
}
