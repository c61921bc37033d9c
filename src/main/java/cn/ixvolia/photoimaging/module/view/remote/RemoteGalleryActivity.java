/*
 * Shows the contents of one remote folder as a grid or list, caches every file locally on open,
 * and lets the user select items to download into app files or delete from S3. initData reads the
 * access key, secret and URL from preferences and continues only if all three are non-empty. It
 * then builds a TransferManager, both binders and layout managers, copies the folder's summaries
 * into mPhotoCaches, starts background caching and renders. showData switches one MultiTypeAdapter
 * between the grid binder and the list binder by registering the active binder each time.
 * Downloads and deletions run item by item on the io scheduler, and results come back to the main
 * thread to advance a progress label.
 */
package cn.ixvolia.photoimaging.module.view.remote;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.adapter.PhotoRemoteListViewBinder;
import cn.ixvolia.photoimaging.adapter.PhotoRemoteSquareViewBinder;
import cn.ixvolia.photoimaging.base.BaseActivity;
import cn.ixvolia.photoimaging.data.entity.PhotoCache;
import cn.ixvolia.photoimaging.data.entity.RemoteFolder;
import cn.ixvolia.photoimaging.module.view.PicPreviewActivity;
import cn.ixvolia.photoimaging.module.view.VideoPlayActivity;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.Toasts;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.drakeet.multitype.MultiTypeAdapter;

public class RemoteGalleryActivity extends BaseActivity implements View.OnClickListener {

    private TransferManager mManager;
    private RemoteFolder mRemoteFolder;
    private String mUrl;
    private TextView mToolbarCenter;
    private TextView mToolbarSelect;
    private TextView mToolbarDetail;
    private RecyclerView mRecycler;
    private LinearLayout mBottomBar;
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;
    private List<PhotoCache> mPhotoCaches;
    private PhotoRemoteSquareViewBinder mSquareViewBinder;
    private PhotoRemoteListViewBinder mListViewBinder;
    private MultiTypeAdapter mTypeAdapter;
    /**
     * true shows the 4-column grid with the square binder and hides the list header; false shows
     * the list binder.
     */
    private boolean status = true;
    private LinearLayout mListTitle;
    private LinearLayout mProgressContainer;
    private TextView mProgressTips;
    /**
     * Selection mode, flipped by the toolbar button and again by any bottom-bar action.
     */
    private boolean selectStatus = false;
    /**
     * Rebuilt from the checked items on each bottom-bar click; the delete callbacks read it by
     * index.
     */
    List<PhotoCache> selectPhotos;

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // A null folder makes processData finish the activity.
        mRemoteFolder = getIntent().getParcelableExtra("EXTRA_IMAGE");
    }

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_gallery_remote;
    }

    @Override
    protected void initView() {
        TextView toolbarLeft = findViewById(R.id.toolbar_left);
        toolbarLeft.setOnClickListener(v -> finish());
        mToolbarCenter = findViewById(R.id.toolbar_center);
        TextView toolbarSearch = findViewById(R.id.toolbar_search);
        toolbarSearch.setOnClickListener(v -> {
            Intent intent = new Intent(RemoteGalleryActivity.this, RemoteSearchActivity.class);
            // Search opens with an empty patient list.
            intent.putParcelableArrayListExtra("EXTRA_PATIENT_LIST", new ArrayList<>());
            startActivity(intent);
        });
        mToolbarDetail = findViewById(R.id.toolbar_detail);
        // Both switches act on the list and binders that initData builds once the S3 account is
        // set; without it they do nothing.
        mToolbarDetail.setOnClickListener(v -> {
            if (mPhotoCaches != null) switchShowType();
        });
        mToolbarSelect = findViewById(R.id.toolbar_select);
        mToolbarSelect.setOnClickListener(v -> {
            if (mPhotoCaches != null) switchBottomBar();
        });
        mRecycler = findViewById(R.id.recycler);
        mTypeAdapter = new MultiTypeAdapter();
        mListTitle = findViewById(R.id.list_title);
        mBottomBar = findViewById(R.id.bottom_bar);
        TextView btnImport = findViewById(R.id.btn_import);
        btnImport.setOnClickListener(this);
        TextView btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        mProgressContainer = findViewById(R.id.progress_container);
        mProgressTips = findViewById(R.id.progress_tips);
    }

    /**
     * 开关底部展示栏
     */
    private void switchBottomBar() {
        // Entering selection mode clears checks left from the last action; leaving it keeps them,
        // which onClick relies on because it calls this before collecting the checked items.
        selectStatus = !selectStatus;
        //选择开关状态同步
        mToolbarSelect.setText(selectStatus ? R.string.cancel : R.string.select);
        mToolbarSelect.setTextColor(selectStatus ? getResources().getColor(R.color.md_red_500) : getResources().getColor(R.color.md_white_1000));
        mBottomBar.setVisibility(selectStatus ? View.VISIBLE : View.INVISIBLE);
        // Both binders get the flag so switching between grid and list keeps the checkboxes in
        // step.
        mSquareViewBinder.setSelect(selectStatus);
        mListViewBinder.setSelect(selectStatus);
        //摧毁上一次动作的残留
        if (selectStatus) {
            for (PhotoCache cache : mPhotoCaches) {
                if (cache.isCheck()) {
                    cache.setCheck(false);
                }
            }
        }
        showData();
    }

    /**
     * 切换图片显示列表视图和grid视图
     */
    private void switchShowType() {
        showProgressText(true,"切换中");
        // Flips between grid and list, then re-renders with the matching binder and layout
        // manager.
        status = !status;
        showData();
        showProgressText(false,"切换中");
    }

    @Override
    protected void initData() {
        super.initData();
        String accessKeyId = PrefUtils.getString(mContext, "PREF_ACCESS_KEY_ID", "");
        String secretKey = PrefUtils.getString(mContext, "PREF_SECRET_KEY", "");
        mUrl = PrefUtils.getString(mContext, "PREF_URL", "");
        // If any value is empty, only the toast is shown and mPhotoCaches stays null, which the
        // toolbar guards in initView check.
        if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(secretKey)
                || TextUtils.isEmpty(mUrl)) {
            Toasts.showShort("Please check your S3 account");
        } else {
            BasicAWSCredentials credentials = new BasicAWSCredentials(accessKeyId, secretKey);
            mManager = new TransferManager(credentials);
            mGridLayoutManager = new GridLayoutManager(this, 4);
            mSquareViewBinder = new PhotoRemoteSquareViewBinder();
            mSquareViewBinder.setOnTouchListener((view, photoCache) -> {
                // A tap opens the item's cache path: videos go to VideoPlayActivity, everything
                // else to PicPreviewActivity.
                String cacheFileCompPath = FileUtils.getCacheFilePath(photoCache.getDirName(), photoCache.getName(), false);
                if (photoCache.isVideo()) {
                    Intent intent = new Intent(RemoteGalleryActivity.this, VideoPlayActivity.class);
                    intent.putExtra("EXTRA_IMAGE_PATH", cacheFileCompPath);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(RemoteGalleryActivity.this, PicPreviewActivity.class);
                    intent.putExtra("EXTRA_IMAGE_PATH", cacheFileCompPath);
                    startActivity(intent);
                }

            });
            mLinearLayoutManager = new LinearLayoutManager(this);
            mListViewBinder = new PhotoRemoteListViewBinder();
            mPhotoCaches = new ArrayList<>();
            // Fills the list before caching starts; on a null folder the list stays empty, so the
            // download below emits nothing.
            processData();
            /*
            下载文件到缓存
            * */
            downloadFiles(mPhotoCaches, false, true);
            showData();
        }

    }

    private void processData() {
        // finish() only schedules closing, so the return is needed to avoid reading the null
        // folder.
        if (null == mRemoteFolder) {
            finish();
            return;
        }
        String name = mRemoteFolder.getName();
        mToolbarCenter.setText(name);
        List<PhotoCache> summaries = mRemoteFolder.getSummaries();
        // Replaces the contents but keeps the same list object, which the adapter is given in
        // showData.
        mPhotoCaches.clear();
        mPhotoCaches.addAll(summaries);
    }

    private void showData() {
        mToolbarDetail.setText(status ? "Detail" : "Content");
        mListTitle.setVisibility(status ? View.GONE : View.VISIBLE);
        if (status) {
            mRecycler.setLayoutManager(mGridLayoutManager);
            // Registers the binder for the current mode before the adapter is attached again and
            // refreshed.
            mTypeAdapter.register(PhotoCache.class, mSquareViewBinder);
        } else {
            mRecycler.setLayoutManager(mLinearLayoutManager);
            mTypeAdapter.register(PhotoCache.class, mListViewBinder);
        }
        mRecycler.setAdapter(mTypeAdapter);
        mTypeAdapter.setItems(mPhotoCaches);
        mTypeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        //选择操作后立刻退出选择模式
        switchBottomBar();
        selectPhotos = new ArrayList<>();
        List items = mTypeAdapter.getItems();
        for (Object item : items) {
            if (item instanceof PhotoCache) {
                PhotoCache photoCache = (PhotoCache) item;
                if (photoCache.isCheck()) {
                    selectPhotos.add(photoCache);
                }
            }
        }
        switch (v.getId()) {
            case R.id.btn_import:
                // Downloads the selection into the app files directory, with a progress label,
                // skipping files already there.
                downloadFiles(selectPhotos, true, false);
                break;
            case R.id.btn_delete:
                new AlertDialog.Builder(this)
                        .setTitle("Notice")
                        .setMessage("Delete the selected items?")
                        .setPositiveButton(
                                "Confirm",
                                (dialog, which) -> {
                                    // Reads the selectPhotos field when Confirm is pressed.
                                    deleteFiles(selectPhotos);
                                }
                        )
                        .setNeutralButton("Cancel", null)
                        .show();

                break;
        }
    }

    private void downloadFiles(List<PhotoCache> photoCaches, Boolean showProgress, boolean isCache) {
        // The label is shown only when requested and there is something to download.
        showProgressText(showProgress && !photoCaches.isEmpty(), "downloading 0/" + photoCaches.size());
        // A one-element array lets the lambdas update the count.
        final int[] finished = {0};
        addSubscription(Observable.fromIterable(photoCaches)
                .map((photoCache) -> {
                    try {
                        // isCache chooses between the cache directory and the files directory for
                        // both the existence check and the target path; an existing file counts as
                        // success without a download.
                        if (isCache ? !FileUtils.checkCacheExist(photoCache.getDirName(), photoCache.getName(), false) : !FileUtils.checkFilesExist(photoCache.getDirName(), photoCache.getName(), false)) {
                            String cacheFileCompPath = isCache ? FileUtils.getCacheFilePath(photoCache.getDirName(), photoCache.getName(), false) : FileUtils.getFilesFilePath(photoCache.getDirName(), photoCache.getName(), false);
                            if (!TextUtils.isEmpty(cacheFileCompPath)) {
                                // Downloads from bucket mUrl, using the original URL with "user/"
                                // removed as the key.
                                mManager.download(mUrl, photoCache.getOriginalUrl().replace("user/", ""), new File(cacheFileCompPath));
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return true;
                        }
                    } catch (Exception e) {
                        // Any exception maps to false, so one failing item does not end the
                        // stream.
                        return false;
                    }

                })
                .doOnNext(result -> finished[0]++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    Log.i("RemoteGalleryActivity", "accept: 成功");
                    // The progress view hides once every item has been counted. An empty list
                    // emits nothing, so the view is not shown for one.
                    if (finished[0] == photoCaches.size()) {
                        showProgressText(false, "");
                    } else {
                        // For example, with 3 items, the second result shows "downloading 2/3",
                        // and the third hides the label.
                        showProgressText(showProgress, String.format(Locale.getDefault(), "downloading %d/%d", finished[0], photoCaches.size()));
                    }
                }, Throwable::printStackTrace));
    }

    private void deleteFiles(List<PhotoCache> selectPhotos) {
        showProgressText(!selectPhotos.isEmpty(), "delete 0/" + selectPhotos.size());
        final int[] finished = {0};
        addSubscription(Observable.fromIterable(selectPhotos)
                .map((photoCache) -> {
                    try {
                        // The bucket is mUrl with "/user" removed; both the original and the
                        // thumbnail objects are deleted.
                        mManager.getAmazonS3Client().deleteObject(mUrl.replace("/user", ""), photoCache.getOriginalUrl());
                        mManager.getAmazonS3Client().deleteObject(mUrl.replace("/user", ""), photoCache.getThumbUrl());
                        // If either delete throws, the result is false and the item stays in the
                        // list.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(success -> finished[0]++)
                .subscribe(success -> {
                    // Results come in the order of selectPhotos and are counted here, on the main
                    // thread, where the adapter reads the list; it changes only for a removed item.
                    if (success) {
                        // For example, with 3 selected and the second failing, the first and third
                        // are removed, the label goes "delete 1/3", then "delete 2/3", and it
                        // hides at 3.
                        mPhotoCaches.remove(selectPhotos.get(finished[0] - 1));
                        mTypeAdapter.notifyDataSetChanged();
                    }
                    if (finished[0] == selectPhotos.size()) {
                        showProgressText(false, "");
                    } else {
                        showProgressText(true, String.format(Locale.getDefault(), "delete %d/%d", finished[0], selectPhotos.size()));
                    }
                    Log.i("RemoteGalleryActivity", "deleteFiles: 删除");
                }, Throwable::printStackTrace)
        );
    }

    public void showProgressText(boolean show, String text) {
        // The text is set even when the container is hidden.
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressTips.setText(text);
    }
}
