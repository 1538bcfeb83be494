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
public abstract class LocalUriFetcher<T> implements com.bumptech.glide.load.data.DataFetcher<T> {
    private final Uri uri;
    private final ContentResolver contentResolver;
    private T data;

    public LocalUriFetcher(ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.uri = uri;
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
    protected abstract T loadResource(Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException;

    /**
     * Closes the opened resource.
     *
     * @param data The data to close.
     * @throws IOException
     */
    protected abstract void close(T data) throws IOException;

    @Override
    public final void loadData(@NonNull com.bumptech.glide.Priority priority, @NonNull com.bumptech.glide.load.data.DataFetcher.DataCallback<? super T> callback) {
        T result;
        try {
            result = loadResource(uri, contentResolver);
        } catch (FileNotFoundException e) {
            if (Log.isLoggable("LocalUriFetcher", Log.DEBUG)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }
            callback.onLoadFailed(e);
            return;
        }
        data = result;
        callback.onDataReady(result);
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                close(data);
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
