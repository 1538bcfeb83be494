package com.belnono.live.activity.image;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.DensityUtil;
import app.model.Item;
import app.model.ItemGroup;
import app.util.ImageUtil;
import app.util.PrefUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnono.live.R;
import com.belnono.live.adapter.ImageOneAdapter;
import com.belnono.live.adapter.LayoutResolver;
import com.belnono.live.adapter.SpaceGridItemDecoration;
import com.belnono.live.view.ImageFolderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice image picker: lists device images by folder and stores the chosen one as a JPEG
 * data URI under "image_paths".
 */
public class ImageOneActivity extends AppCompatActivity implements ImageFolderView.FolderSelectListener {

    @BindView(R.id.image_uantity)
    TextView mTvPreview;
    @BindView(R.id.image_recy)
    RecyclerView mRvImage;
    @BindView(R.id.image_folder_view)
    ImageFolderView mImageFolderView;

    private List<Item> images = new ArrayList<>();
    private List<Item> selectedImages = new ArrayList<>();
    private List<ItemGroup> imageFolders = new ArrayList<>();

    private LayoutResolver<Item> itemLayoutProvider = item -> R.layout.item_list_image;

    private ImageOneAdapter adapter;

    private ImageOneAdapter.SelectionListener selectionListener = new ImageOneAdapter.SelectionListener() {
        @Override
        public void onSelectedCountChanged(int count) {
            mTvPreview.setClickable(count > 0);
            mTvPreview.setText(count == 0 ? "预览" : "选择照片(1/1) ");
            mTvPreview.setTextColor(ContextCompat.getColor(ImageOneActivity.this, R.color.color_393a3e));
        }

        @Override
        public void onSelectionChanged(List<Item> items) {
            selectedImages = items;
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        private final String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE};

        @Override
        @NonNull
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            return new CursorLoader(ImageOneActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                    null, projection[1] + " DESC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                ArrayList<Item> allImages = new ArrayList<>();
                imageFolders.clear();
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    Item image = new Item();
                    image.setName(data.getString(data.getColumnIndexOrThrow(projection[0])));
                    image.setDescription(data.getString(data.getColumnIndexOrThrow(projection[1])));
                    image.setTimestamp(data.getLong(data.getColumnIndexOrThrow(projection[2])));
                    image.setSize(data.getInt(data.getColumnIndexOrThrow(projection[3])));
                    for (Item i : selectedImages) {
                        if (i.getName().equals(image.getName())) {
                            image.setEnabled(true);
                        }
                    }
                    allImages.add(image);

                    File parentFile = new File(image.getName()).getParentFile();
                    ItemGroup imageFolder = new ItemGroup();
                    imageFolder.setDescription(parentFile.getName());
                    imageFolder.setName(parentFile.getAbsolutePath());
                    int index = imageFolders.indexOf(imageFolder);
                    if (index < 0) {
                        imageFolder.addItem(image.getName());
                        imageFolders.add(imageFolder);
                    } else {
                        imageFolder = imageFolders.get(index);
                    }
                    imageFolder.getItems().add(image);
                }
                showImages(allImages);
            }
            mImageFolderView.setImageFolders(imageFolders);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    };

    private void showImages(ArrayList<Item> items) {
        images.clear();
        images.addAll(items);
        if (adapter == null) {
            adapter = new ImageOneAdapter(this, images, selectedImages, itemLayoutProvider);
            adapter.setSelectImageCountListener(selectionListener);
            mRvImage.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFolderSelected(ImageFolderView imageFolderView, ItemGroup imageFolder) {
        showImages(imageFolder.getItems());
        mRvImage.scrollToPosition(0);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ButterKnife.bind(this);
        mRvImage.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        mRvImage.addItemDecoration(new SpaceGridItemDecoration((int) DensityUtil.dpToPx(getResources(), 1)));
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
        mImageFolderView.setListener(this);
    }

    @OnClick({R.id.image_down, R.id.image_ok})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.image_ok) {
            if (selectedImages.isEmpty()) {
                return;
            }
            Bitmap bt = BitmapFactory.decodeFile(selectedImages.get(0).getName());
            if (bt != null) {
                bt = ImageUtil.compressImage(bt);
                PrefUtil.putString("image_paths", "data:image/jpeg;base64," + ImageUtil.bitmapToBase64(bt, 100), this);
            }
        }
        finish();
    }
}
