package com.mivorio.dev516441.app912874;

import android.content.ContentProvider;

/**
 * Base class for a SQLite backed {@link ContentProvider}.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Holds a separate Boolean for each thread; each thread starts with null.
     */
    private final ThreadLocal<Boolean> perThreadFlag = new ThreadLocal<>();
}
