package com.privator.med_abdelmutalib;

import android.os.AsyncTask;

/**
 * A lookup run off the UI thread. The screens keep whichever lookup is running in one field, start
 * it with execute(...) and stop it with cancel(true); a cancelled lookup reports nothing.
 *
 * The parameters are plain objects (a url or an AssetFileDescriptor), so execute(...) can be called
 * on the field itself whatever the lookup behind it.
 */
public abstract class CancellableTask<Result> extends AsyncTask<Object, Void, Result> {
}
