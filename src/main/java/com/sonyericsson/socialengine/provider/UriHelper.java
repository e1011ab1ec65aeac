/*
 * Builds, for each value in ALL_OPERATIONS, a UriMatcher and a table from integer code to
 * candidate PathEntry lists, and then uses them to resolve request Uris. The constructor walks the
 * PathEntry tree once per operation through getMatchesFromPathEntry. That walk yields path
 * patterns mapped to candidates sorted by descending from-version. Each pattern then gets a
 * sequential code registered in that operation's matcher. match finds the code, picks the first
 * candidate whose from-version fits the database version and checks required query parameters.
 * isOperationSupported and isQueryParamSupported answer lookups against the same tables and the
 * disabled-parameter map.
 */
package com.sonyericsson.socialengine.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry.QueryParamEntry;
import com.sonyericsson.socialengine.utils.Logging;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class UriHelper {
    /**
     * The operation values for which tables are built. match and isOperationSupported look up
     * their tables by these values, and any other value finds no entry.
     */
    public static final int[] ALL_OPERATIONS = new int[] {
            1, 2, 4, 8, 16, 32, 64
    };

    /**
     * Per operation, the matcher whose codes are keys into the same operation's map in
     * mOperationToCodeToPathEntryList.
     */
    private final Map<Integer, UriMatcher> mOperationToUriMatcher;
    /**
     * Per operation, maps each pattern's code to its candidate PathEntries, with the highest
     * from-version first.
     */
    private final Map<Integer, Map<Integer, List<PathEntry>>> mOperationToCodeToPathEntryList;
    // Used to reject specific QueryParams
    private Map<PathEntry, List<String>> mUnsupportedQueryParams;

    /**
     * Creates a new UriHelper to allow Uri-validation
     *
     * @param paths
     *            A List of the PathSpec to add
     * @param authority
     *            The authority used when matching Uris
     * @param supportedPaths
     *            A Set of the PathEntries that should be created below the given node
     */
    public UriHelper(final List<PathEntry> paths, final String authority,
            final Set<PathEntry> supportedPaths) {
        // Passing null disables no query parameter, because the four-argument constructor
        // substitutes an empty map.
        this(paths, authority, supportedPaths, null);
    }

    /**
     * Creates a new UriHelper to allow Uri-validation
     *
     * @param paths
     *            A List of the PathSpec to add
     * @param authority
     *            The name of the current Authority (el. Database name)
     * @param supportedPaths
     *            A Set of the PathEntries that should be created below the given node
     * @param unsupportedQueryParams
     *            A Map from PathEntry to the QueryParams which will be disabled for it. <Note>:
     *            QueryParams for a PathEntry will only be treated as supported if they have not
     *            been added to the unsupported list for that PathEntry
     */
    public UriHelper(final List<PathEntry> paths, final String authority,
            final Set<PathEntry> supportedPaths,
            final Map<PathEntry, List<String>> unsupportedQueryParams) {
        // Substituting an empty map lets isQueryParamSupported call get without a null check.
        mUnsupportedQueryParams = unsupportedQueryParams == null ? Collections
                .<PathEntry, List<String>> emptyMap() : unsupportedQueryParams;
        mOperationToUriMatcher = new HashMap<Integer, UriMatcher>();
        mOperationToCodeToPathEntryList = new HashMap<Integer, Map<Integer, List<PathEntry>>>();

        // All operations are done for each create so we easier can answer if the given
        // PathEntry is supported on the given level and Operation.
        for (final int operation : ALL_OPERATIONS) {
            // A null prefix makes the top-level entry names the first path segments.
            final Map<String, List<PathEntry>> pathEntryMap = getMatchesFromPathEntry(null, paths,
                    operation, supportedPaths);
            final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            final Set<String> pathes = pathEntryMap.keySet();
            final Map<Integer, List<PathEntry>> codeToPathEntryList = new HashMap<Integer, List<PathEntry>>();
            for (final String path : pathes) {
                final List<PathEntry> pathEntry = pathEntryMap.get(path);
                final int code = codeToPathEntryList.size();
                codeToPathEntryList.put(code, pathEntry);
                matcher.addURI(authority, path, code);
            }
            mOperationToUriMatcher.put(operation, matcher);
            mOperationToCodeToPathEntryList.put(operation, codeToPathEntryList);
        }
    }

    /**
     * Returns a Map of all the PathEntries that matches the given parameters
     *
     * @param path
     *            A Path to be prepended to the given paths
     * @param paths
     *            A List of all the PathEntries that should be investigated
     * @param operation
     *            The operation to check for support
     * @param supportedPaths
     *            A set of the supported PathEntries, all other will be treated as not existing
     * @return A Map from path pattern to its matching PathEntries, each list sorted with the
     *         highest version first
     */
    private Map<String, List<PathEntry>> getMatchesFromPathEntry(final String path,
            final List<PathEntry> paths, final int operation,
            final Set<PathEntry> supportedPaths) {
        final Map<String, List<PathEntry>> newPaths = new HashMap<String, List<PathEntry>>();
        // With prefix "a" and an entry named "b" the pattern becomes "a/b". At the top level the
        // name stands alone.
        final String pathPrefix = path != null ? path + "/" : "";
        // For example, from-versions 3 and 5 sort as 5, 3, so match tries the newer entry first.
        final Comparator<PathEntry> comparator = new Comparator<PathEntry>() {
            @Override
            public int compare(final PathEntry pe1, final PathEntry pe2) {
                // Backward order since we want to check the highest number first
                return pe2.getFromVersion() - pe1.getFromVersion();
            }
        };
        for (final PathEntry p : paths) {
            final String s = pathPrefix + p.getName();
            String idForm = null;
            final int cardinality = p.getCardinality();
            if (cardinality == 4) {
                idForm = s + "/*";
            }
            final Map<String, List<PathEntry>> childPaths = getMatchesFromPathEntry(
                    cardinality == 4 ? idForm : s, p.getChildPaths(),
                    operation, supportedPaths);
            for (final Entry<String, List<PathEntry>> e : childPaths.entrySet()) {
                // We add this path even if this path-entry is not supported, if the child is
                final String k = e.getKey();
                // Several entries can yield the same pattern, and getEntryListForPath merges their
                // candidates into one list instead of overwriting it, kept in comparator order.
                final List<PathEntry> peListPresent = getEntryListForPath(newPaths, k);
                final List<PathEntry> toAdd = e.getValue();
                peListPresent.addAll(toAdd);
                Collections.sort(peListPresent, comparator);
            }

            // An entry adds its own patterns only if it supports the operation and is in
            // supportedPaths. Otherwise only its children's patterns, merged above, remain.
            if (p.isSupported(operation) && supportedPaths.contains(p)) {
                // Check whether the operation applies to a single row, many rows or both
                boolean singleItemSupported = false;
                boolean multiItemSupported = false;
                // Operations 1, 4, 8 and 64 allow both forms, 2 only the collection form, and 16
                // and 32 only the single-row form. Any other value allows neither.
                switch (operation) {
                case 1:
                case 4:
                case 8:
                case 64:
                    singleItemSupported = multiItemSupported = true;
                    break;
                case 2:
                    multiItemSupported = true;
                    break;
                case 16:
                case 32:
                    singleItemSupported = true;
                    break;
                default:
                    break;
                }

                // Add Collection entries
                if (cardinality != 4 || multiItemSupported) {
                    final List<PathEntry> peListPresent = getEntryListForPath(newPaths, s);
                    peListPresent.add(p);
                    // Sorting after every add keeps the list in descending from-version order,
                    // whatever order entries arrive in.
                    Collections.sort(peListPresent, comparator);
                }

                // Add Single entries
                if (cardinality == 4 && singleItemSupported) {
                    final List<PathEntry> peListPresent = getEntryListForPath(newPaths, s + "/*");
                    peListPresent.add(p);
                    Collections.sort(peListPresent, comparator);
                }
            }
        }
        return newPaths;
    }

    /**
     * @param map
     *            The Map to use for get
     * @param key
     *            The (presumably) String to use on map
     * @return The List that was fetched or created if it didn't already exist
     */
    private List<PathEntry> getEntryListForPath(final Map<String, List<PathEntry>> map,
            final String key) {
        // Returns the list held in the map itself, so callers that add to it change the map's
        // contents directly.
        List<PathEntry> peListPresent = null;
        if (!map.containsKey(key)) {
            peListPresent = new ArrayList<PathEntry>();
            map.put(key, peListPresent);
        } else {
            peListPresent = map.get(key);
        }
        return peListPresent;
    }

    /**
     * Return the match for the best matching path that's valid for the given data or
     * {@code null} if the uri was not valid
     *
     * @param uri
     *            The Request Uri
     * @param operation
     *            The Operation performed
     * @param databaseVersion
     *            The version of the Database which the query executed on
     * @return The Matched Path or {@code null} if no match
     */
    public MatchInfo match(final Uri uri, final int operation, final int databaseVersion) {
        final UriMatcher uriMatcher = mOperationToUriMatcher.get(operation);
        // The code is the key into this operation's table that the constructor built alongside the
        // matcher.
        final int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            final Map<Integer, List<PathEntry>> codeToPathEntryList = mOperationToCodeToPathEntryList
                    .get(operation);
            final List<PathEntry> possiblePathEntries = codeToPathEntryList.get(code);
            // Candidates are ordered highest from-version first, so the first one not newer than
            // databaseVersion is the newest usable entry. For example, candidates 5 and 3 with
            // databaseVersion 4 select the entry with version 3.
            for (final PathEntry pathEntry : possiblePathEntries) {
                if (pathEntry.getFromVersion() <= databaseVersion) {
                    // If the last segment equals the entry name, the Uri addressed the collection
                    // and the id stays null. Otherwise the segment is the row id, so ".../a/17"
                    // gives id "17".
                    final String lastPathSegment = uri.getLastPathSegment();
                    final String id = pathEntry.getName().equals(lastPathSegment) ? null
                            : lastPathSegment;

                    // check required parameters
                    for (final QueryParamEntry pe : pathEntry.getQueryParams()) {
                        if (pe.isRequired()) {
                            if (uri.getQueryParameter(pe.getName()) == null) {
                                Logging.logE(MessageFormat.format(
                                        "The uri {0} matched but missing required QueryParam, {1}",
                                        uri, pe.getName()));
                                return null;
                            }
                        }
                    }
                    return new MatchInfo(id, pathEntry);
                }
            }
            // Reached only when every candidate's from-version is greater than databaseVersion.
            Logging.logE(MessageFormat.format(
                    "The uri {0} matched but no version was lower or equal than {1}", uri,
                    databaseVersion));
        }
        return null;
    }

    /**
     * Used to get information about a matched Uri
     */
    public static final class MatchInfo {
        /** The id of the row to get, or {@code null} for a collection */
        private final String mId;
        /** The Schema describing the current info */
        private final PathEntry mPathEntry;

        /**
         * Used to create a new instance
         *
         * @param id
         *            The mId to be used for this instance
         * @param pathEntry
         *            The mPathEntry to be used for this instance
         */
        public MatchInfo(final String id, final PathEntry pathEntry) {
            mId = id;
            mPathEntry = pathEntry;
        }

        /**
         * @return the mPathEntry
         */
        public PathEntry getPathEntry() {
            return mPathEntry;
        }

        /**
         * @return If the current Uri returns a single row
         */
        public boolean isSingleRow() {
            // A non-null id, which comes from a last segment that differs from the entry name,
            // marks a single-row match.
            return mId != null;
        }

        /**
         * Method used to get the mId used
         *
         * @return The mId identifying the row
         */
        public String getId() {
            return mId;
        }
    }

    /**
     * Return if the given Operation is supported for the PathEntry or not
     *
     * @param operation
     *            The operation to check for support
     * @param cpe
     *            The PathEntry which should be checked for support
     * @return {@code true} if the given operation and path entry is supported {@code false}
     *         otherwise
     */
    public boolean isOperationSupported(final int operation, final PathEntry cpe) {
        // Scans every code's list for this operation, so an entry counts as supported if it
        // appears under any pattern, in either collection or row form.
        final Map<Integer, List<PathEntry>> codeToPathEntryList = mOperationToCodeToPathEntryList
                .get(operation);
        final Set<Entry<Integer, List<PathEntry>>> entrySet = codeToPathEntryList.entrySet();
        for (final Entry<Integer, List<PathEntry>> entry : entrySet) {
            final List<PathEntry> pathes = entry.getValue();
            if (pathes.contains(cpe)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a specific query parameter exists on the given PathEntry and is not disabled
     * for it in this UriHelper
     *
     * @param pe
     *            The PathEntry to check the parameter on
     * @param param
     *            The parameter to be checked
     * @return {@code true} if the parameter is supported {@code false} otherwise
     */
    public boolean isQueryParamSupported(final PathEntry pe, final String param) {
        // Check if this parameter is supported by the engine
        boolean engineSupport = true;
        // No map entry means nothing is disabled for this PathEntry.
        final List<String> unsupported = mUnsupportedQueryParams.get(pe);
        if (unsupported != null) {
            // The parameter must both escape this disabled list and be declared by the PathEntry
            // itself through hasQueryParam.
            engineSupport = !unsupported.contains(param);
        }
        // Support the given param in the given PathEntry
        return engineSupport && pe.hasQueryParam(param);
    }
}
