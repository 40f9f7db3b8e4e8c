/*
 * AsyncTask base that uses Object for its parameters, progress and result.
 */
package com.zenrirex.util;

import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object> {
}
