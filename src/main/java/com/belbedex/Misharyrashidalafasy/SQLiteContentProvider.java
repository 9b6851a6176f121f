/*
 * Abstract ContentProvider base that keeps one Boolean batch flag per thread.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();

}
