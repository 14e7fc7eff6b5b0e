/*
 * Status paired with each identifier; NOT_ERR means the value is usable.
 */
package com.solretix.jigsaw.puzzle.ids;

public enum IdStatus {
    NOT_ERR,
    NOT_INIT,
    NOT_GOT,
    INIT_ERR
}
