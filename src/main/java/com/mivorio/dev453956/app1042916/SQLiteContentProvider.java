/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean.
 */
package com.mivorio.dev453956.app1042916;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>( );
}
