package com.bumptech.glide.load.n;

import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * A base class for loading resources from the asset manager.
 *
 * @param <T> The type of the resource that will be loaded from the asset manager.
 */
public abstract class AssetPathFetcher<T> implements com.bumptech.glide.load.data.DataFetcher<T> {
    private final String assetPath;
    private final AssetManager assetManager;
    private T data;

    public AssetPathFetcher(AssetManager assetManager, String assetPath) {
        this.assetManager = assetManager;
        this.assetPath = assetPath;
    }

    /**
     * Opens the asset with the given path and returns the loaded data.
     *
     * @param assetManager The asset manager.
     * @param path         The path to the asset.
     * @return A data type
     * @throws IOException
     */
    protected abstract T loadResource(AssetManager assetManager, String path) throws IOException;

    /**
     * Close the data type.
     *
     * @param data The data type to close.
     * @throws IOException
     */
    protected abstract void close(T data) throws IOException;

    @Override
    public void loadData(@NonNull com.bumptech.glide.Priority priority, @NonNull com.bumptech.glide.load.data.DataFetcher.DataCallback<? super T> callback) {
        T result;
        try {
            result = loadResource(assetManager, assetPath);
        } catch (IOException e) {
            if (Log.isLoggable("AssetPathFetcher", Log.DEBUG)) {
                Log.d("AssetPathFetcher", "Failed to load data from asset manager", e);
            }
            callback.onLoadFailed(e);
            return;
        }
        data = result;
        callback.onDataReady(result);
    }

    @Override
    public void cleanup() {
        if (data == null) {
            return;
        }
        try {
            close(data);
        } catch (IOException e) {
            // Ignored.
        }
    }

    @Override
    public void cancel() {
      // Do nothing.
    }

    @NonNull
    @Override
    public com.bumptech.glide.load.DataSource getDataSource() {
        return com.bumptech.glide.load.DataSource.LOCAL;
    }
}
