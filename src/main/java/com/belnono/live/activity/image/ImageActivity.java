/*
 * Lets the user pick up to maxSelectCount photos from the device's media store, browsed in a
 * four-column grid and grouped by directory. onCreate reads the limit, sets up the grid and starts
 * a loader. The loader callbacks turn cursor rows into items and folder groups, then hand them to
 * the adapter through showImages and to the folder view. The adapter reports selections through
 * selectionListener, which updates selectedImages and the preview label. Choosing a folder
 * re-shows its images. Confirming stores the selected paths and their base64 JPEG strings in
 * preferences asynchronously, then closes the screen.
 */
package com.belnono.live.activity.image;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import app.model.Item;
import app.model.ItemGroup;
import app.model.DensityUtil;
import app.util.ImageUtil;
import app.util.PrefUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnono.live.R;
import com.belnono.live.adapter.ImageAdapter;
import com.belnono.live.adapter.LayoutResolver;
import com.belnono.live.adapter.SpaceGridItemDecoration;
import com.belnono.live.view.ImageFolderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageActivity extends AppCompatActivity implements ImageFolderView.FolderSelectListener {

    @BindView(R.id.image_uantity)
    TextView mTvPreview;
    @BindView(R.id.image_down)
    ImageView imageDown;
    @BindView(R.id.image_recy)
    RecyclerView mRvImage;
    @BindView(R.id.image_folder_view)
    ImageFolderView mImageFolderView;

    /**
     * Static, so each onCreate overwrites the limit for every instance; the selection label reads
     * it.
     */
    public static int  maxSelectCount;           //最大可选择图片数


    /**
     * While true, the default picture recorded on the all-photos group is the second loaded image,
     * not the first.
     */
    private boolean skipFirstItem = true;

    private List<Item> images = new ArrayList<>();                   // 显示的图片
    private List<Item> selectedImages = new ArrayList<>();           // 已经选择的图片
    private List<ItemGroup> imageFolders = new ArrayList<>();        // 文件夹列表

    /**
     * Every item gets the same grid cell layout.
     */
    private LayoutResolver<Item> itemLayoutProvider = item -> R.layout.item_list_image;

    private ImageAdapter adapter;

    //图片选中监听事件
    private ImageAdapter.SelectionListener selectionListener = new ImageAdapter.SelectionListener() {
        // Count 0 disables the label. Counts from 1 to maxSelectCount show the tally: count 3 with
        // limit 9 gives "选择照片(3/9) ". A higher count returns early, so neither the text nor the
        // color changes.
        @Override
        public void onSelectedCountChanged(int count) {
            if (count == 0) {
                mTvPreview.setClickable(false);
                mTvPreview.setText("预览");
            } else if (count > 0 && count <= maxSelectCount) {
                mTvPreview.setClickable(true);
                mTvPreview.setText(String.format("选择照片(%d/"+maxSelectCount+") ", count));
            } else {
                return;
            }
            mTvPreview.setTextColor(ContextCompat.getColor(ImageActivity.this, R.color.color_393a3e));
        }

        @Override
        public void onSelectionChanged(List<Item> selectedItems) {
            // Takes the adapter's latest selection list, which the confirm click and the next load
            // then read.
            selectedImages = selectedItems;
        }
    };

    // 查看所有图片的回调
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Column order matters: onLoadFinished reads each column by its index in this array.
        private final String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        @Override
        @NonNull
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // Queries all external images with no filter, sorted by display name descending, so
            // "b.jpg" comes before "a.jpg".
            return new CursorLoader(ImageActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                    null, projection[1] + " DESC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // A null cursor skips the rebuild, but the folder view below still receives the
            // current folder list.
            if (data != null) {
                ArrayList<Item> allImages = new ArrayList<>();   // 所有图片
                ItemGroup allImageItem = new ItemGroup();   // 所有照片
                allImageItem.setDescription("全部照片");
                allImageItem.setName("");
                // Each load rebuilds the folder list, the all-photos group first.
                imageFolders.clear();
                imageFolders.add(allImageItem);
                // The count check keeps the do-while from reading an empty cursor; moveToNext ends
                // the loop after the last row.
                if (data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        String path = data.getString(data.getColumnIndexOrThrow(projection[0]));
                        String name = data.getString(data.getColumnIndexOrThrow(projection[1]));
                        long dateTime = data.getLong(data.getColumnIndexOrThrow(projection[2]));
                        int size = data.getInt(data.getColumnIndexOrThrow(projection[3]));
                        String hint = data.getString(data.getColumnIndexOrThrow(projection[4]));
                        String label = data.getString(data.getColumnIndexOrThrow(projection[5]));

                        Item image = new Item();
                        image.setName(path);
                        image.setDescription(name);
                        image.setTimestamp(dateTime);
                        image.setSize(size);
                        image.setHint(hint);
                        image.setLabel(label);

                        allImages.add(image);

                        // 把 已选择的图片 也显示出来
                        if (selectedImages.size() > 0) {
                            for (Item selected : selectedImages) {
                                if (selected.getName().equals(image.getName())) {
                                    image.setEnabled(true);
                                }
                            }
                        }

                        // 添加到文件夹
                        File parentFile = new File(path).getParentFile();
                        ItemGroup imageFolder = new ItemGroup();
                        imageFolder.setDescription(parentFile.getName());
                        imageFolder.setName(parentFile.getAbsolutePath());

                        // contains and indexOf use equals, so whether two images share a folder
                        // depends on how ItemGroup compares. A new folder also records its first
                        // image path through addItem.
                        if (!imageFolders.contains(imageFolder)) {
                            imageFolder.getItems().add(image);
                            imageFolder.addItem(image.getName());
                            imageFolders.add(imageFolder);
                        } else {
                            ItemGroup folder = imageFolders.get(imageFolders.indexOf(imageFolder));
                            folder.getItems().add(image);
                        }

                    } while (data.moveToNext());
                }

                // The grid shows the all-photos list before the group is filled. showImages copies
                // the entries into images, so allImages stays a separate list.
                showImages(allImages);
                // 设置所有图片
                allImageItem.getItems().addAll(allImages);
                // 设置默认第一张图片
                String firstImgPath = null;
                // Example: with three images and skipFirstItem true, the second path is chosen.
                // With only one image, firstImgPath stays null and null is added.
                if (skipFirstItem) {
                    if (allImages.size() > 1) {
                        firstImgPath = allImages.get(1).getName();
                    }
                } else {
                    if (allImages.size() > 0) {
                        firstImgPath = allImages.get(0).getName();
                    }
                }
                allImageItem.addItem(firstImgPath);

                // 移除已经选中图片中不存在的图片
                if (selectedImages.size() > 0) {
                    List<Item> tempList = new ArrayList<>();
                    for (Item image : selectedImages) {
                        if (!new File(image.getName()).exists()) {
                            tempList.add(image);
                        }
                    }
                    selectedImages.removeAll(tempList);
                }
            }

            mImageFolderView.setImageFolders(imageFolders);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        }
    };

    //显示图片列表
    private void showImages(ArrayList<Item> allImages) {
        // The images list is refilled in place, and after the first call the adapter is only
        // notified. The selection listener is set again on each call.
        images.clear();
        images.addAll(allImages);

        if (adapter == null) {
            adapter = new ImageAdapter(ImageActivity.this, images, selectedImages, itemLayoutProvider);
            mRvImage.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        adapter.setSelectionListener(selectionListener);
    }

    @Override
    public void onFolderSelected(ImageFolderView imageFolderView, ItemGroup imageFolder) {
        // Shows the chosen folder's images and jumps back to the top of the grid.
        showImages(imageFolder.getItems());
        mRvImage.scrollToPosition(0);
    }

    @Override
    public void onDismiss() {

    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ButterKnife.bind(this);

        // The "amount" extra must be a decimal integer string, or parseInt throws and onCreate
        // fails. Without the extra, 9 may be chosen.
        String amount = getIntent().getStringExtra("amount");
        maxSelectCount = amount == null ? 9 : Integer.parseInt(amount);

        // Four columns per row, with 1 dp converted to pixels as the gap between cells.
        mRvImage.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        mRvImage.addItemDecoration(new SpaceGridItemDecoration((int) DensityUtil.dpToPx(getResources(), 1)));
        // 加载图片列表 开启异步线程
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        // Folder picks in the folder view come back through onFolderSelected.
        mImageFolderView.setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * image_ok has no break, so after saving it falls through to the image_down case and finishes.
     * With nothing selected it returns without closing.
     */
    @OnClick({R.id.image_down, R.id.image_ok})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.image_ok: //确定事件
            if (selectedImages.size()==0){
                return;
            }
            List<String> base64Images=new ArrayList<>();
            List<String> imagePaths=new ArrayList<>();
            for (int i = 0; i <selectedImages.size() ; i++) {
                String imgname=selectedImages.get(i).getName();
                imagePaths.add(imgname);
                // Each selected file is decoded, compressed, encoded at quality 100 and prefixed,
                // giving an entry such as "@data:image/jpeg;base64,...".
                Bitmap bitmap= BitmapFactory.decodeFile(imgname);
                bitmap = ImageUtil.compressImage(bitmap);
                String itembase64="@data:image/jpeg;base64,"+ImageUtil.bitmapToBase64(bitmap,100);
                base64Images.add(itembase64);
            }
                //封装list.toString()字符串
                String base64Text=base64Images+"";
                // Example: base64Images ["@x", "@y"] gives "[@x, @y]", and the cut leaves "x, @y". Only
                // the leading "[@" and the trailing "]" are removed.
                base64Text=base64Text.substring(2,base64Text.length()-1);//截取
                // Paths are saved in the list's toString form, for example "[/a.jpg, /b.jpg]",
                // under a key distinct from the base64 one.
                PrefUtil.putStringAsync("imagepath",""+imagePaths,this);//存图片本地地址
                Log.e("--substring",base64Text);
                PrefUtil.putStringAsync("image_path",base64Text,this);//存数据格式base64
                // 保存后继续执行关闭
            case R.id.image_down: //退出事件
                finish();
                break;
        }
    }
}
