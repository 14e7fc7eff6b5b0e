/*
 * Origin of a CUID; IDsProvider assigns GAID, UUID, or the default NULL.
 */
package com.solretix.jigsaw.puzzle.ids;

public enum IdType {
    GAID,
    UUID,
    IDFA,
    IDFV,
    NULL
}
