package com.bumptech.glide.load.n;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A base class for loading resources from the {@link android.content.ContentProvider} via
 * {@link Uri ContentProviders}.
 *
 * @param <T> The type of the resource that will be fetched through a {@link ContentResolver}.
 */
public abstract class l<T> implements com.bumptech.glide.load.data.DataFetcher<T> {
    private final Uri a;
    private final ContentResolver b;
    private T c;

    public l(ContentResolver contentResolver, Uri uri) {
        this.b = contentResolver;
        this.a = uri;
    }

    /**
     * Opens the {@link Uri} for the object using the given {@link ContentResolver} and returns
     * the opened resource.
     *
     * <p> The object will be closed by {@link #cleanup()} when the data is cleaned up.
     *
     * @param uri             The {@link Uri} to load.
     * @param contentResolver The {@link ContentResolver} to use to open the uri.
     * @return The opened resource.
     * @throws FileNotFoundException
     */
    protected abstract T a(Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException;

    /**
     * Closes the opened resource.
     *
     * @param data The data to close.
     * @throws IOException
     */
    protected abstract void a(T data) throws IOException;

    @Override
    public final void loadData(@NonNull com.bumptech.glide.Priority priority, @NonNull com.bumptech.glide.load.data.DataFetcher.DataCallback<? super T> callback) {
        T result;
        try {
            result = a(a, b);
        } catch (FileNotFoundException e) {
            if (Log.isLoggable("LocalUriFetcher", Log.DEBUG)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }
            callback.onLoadFailed(e);
            return;
        }
        c = result;
        callback.onDataReady(result);
    }

    @Override
    public void cleanup() {
        if (c != null) {
            try {
                a(c);
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    @Override
    public void cancel() {
        // TODO: can we cancel this somehow?
    }

    @NonNull
    @Override
    public com.bumptech.glide.load.DataSource getDataSource() {
        return com.bumptech.glide.load.DataSource.LOCAL;
    }
}
