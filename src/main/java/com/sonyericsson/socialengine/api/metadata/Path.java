package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares that a nested API class describes a path of its enclosing class' path, read by
 * {@link MetadataReader}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Path {
    /** The path segment */
    String name();

    /** 1 for a single row, 4 for a collection whose rows are addressed by an id segment */
    int cardinality() default 1;

    /** The supported operations or'ed together: 1 query, 2 insert, 4 delete, 8 update, 16 open
     * file for reading, 32 open file for writing, 64 call */
    int operations();

    /** The first API version that has the path */
    int fromVersion() default 1;

    QueryParam[] queryParams() default {};

    /**
     * A query parameter of a path
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface QueryParam {
        String name();

        boolean required() default false;
    }
}
