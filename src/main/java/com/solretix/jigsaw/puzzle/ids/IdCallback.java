/*
 * Single-method callback that receives a non-null result of type T.
 */
package com.solretix.jigsaw.puzzle.ids;

import androidx.annotation.NonNull;

public interface IdCallback<T> {
    void onComplete(@NonNull T param);
}
