/*
 * Lists the current patient's photos and videos as a four-column grid or a list, and lets the user
 * select items to export, mail, delete, share or download. The patient comes from the stored id
 * and names. initData asks the presenter to load photos, which come back through setData. onResume
 * rebuilds parentDir, the image_cache folder where share and download look up files. The toolbar
 * buttons flip status and selectStatus, and showData redraws after each change. Each bottom-bar
 * click first leaves select mode and then gathers the checked items into photos, which download
 * may still need after a permission prompt returns.
 */
package cn.ixvolia.photoimaging.module.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.adapter.PhotoListViewBinder;
import cn.ixvolia.photoimaging.adapter.PhotoSquareViewBinder;
import cn.ixvolia.photoimaging.base.BaseMvpActivity;
import cn.ixvolia.photoimaging.data.entity.Patient;
import cn.ixvolia.photoimaging.data.entity.Photo;
import cn.ixvolia.photoimaging.module.contract.GalleryContract;
import cn.ixvolia.photoimaging.module.presenter.GalleryPresenter;
import cn.ixvolia.photoimaging.util.Constants;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PDFMaker;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.UriUtils;

import gdut.bsx.share2.Share2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class GalleryActivity extends BaseMvpActivity<GalleryContract.Presenter>
        implements GalleryContract.View, View.OnClickListener {
    /**
     * Request code for the mail chooser. Its return passes through onActivityResult, which hides
     * the progress overlay.
     */
    private static final int SEND_EMAIL = 202;
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecycler;
    private PhotoSquareViewBinder mSquareViewBinder;
    private PhotoListViewBinder mListViewBinder;
    private MultiTypeAdapter mTypeAdapter;
    private List<Photo> mPhotos;
    private LinearLayout mListTitle;//list模式时的顶部title

    private boolean status = true;//true-方格布局；false-列表布局
    private boolean selectStatus = false;//true-显示选择框；false-不显示选择框

    private LinearLayout mBottomBar;
    private TextView mBtnExport;
    private LinearLayout mProgressContainer;
    private TextView mProgressTips;
    private TextView mToolbarDetail;
    private TextView mToolbarCenter;
    private TextView mToolbarSelect;
    private String mPatientID;
    /**
     * Checked items gathered by the latest bottom-bar click. They are kept as a field so download
     * can still use them after the storage permission callback.
     */
    List<Photo> photos;
    /**
     * Folder name in the form id_fname_lname, set in onResume. For example, id P01 with names Ann
     * and Lee gives P01_Ann_Lee, so share and download read files from image_cache/P01_Ann_Lee
     * under the app's files directory.
     */
    private String parentDir = "";

    @Override
    protected void initView() {
        findViewById(R.id.toolbar_left).setOnClickListener(v -> finish());

        mToolbarCenter = findViewById(R.id.toolbar_center);
        // The search screen returns through onActivityResult with REQUEST_SEARCH and carries the
        // chosen patient.
        findViewById(R.id.toolbar_search).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SearchActivity.class), Constants.REQUEST_SEARCH));
        mToolbarDetail = findViewById(R.id.toolbar_detail);
        mToolbarDetail.setOnClickListener(v -> switchShowType());
        mToolbarSelect = findViewById(R.id.toolbar_select);
        mToolbarSelect.setOnClickListener(v -> switchBottomBar());

        mRecycler = findViewById(R.id.recycler);
        mTypeAdapter = new MultiTypeAdapter();
        mListTitle = findViewById(R.id.list_title);

        mBottomBar = findViewById(R.id.bottom_bar);

        mBtnExport = findViewById(R.id.btn_export);
        mBtnExport.setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_download).setOnClickListener(this);

        mProgressContainer = findViewById(R.id.progress_container);
        mProgressTips = findViewById(R.id.progress_tips);

        mToolbarCenter.setSelected(true);
    }

    /**
     * Toggles select mode: the toolbar text turns red and reads cancel, the bottom bar shows, and
     * both binders get the flag so either layout draws check boxes. Entering select mode clears
     * every check left from an earlier round. Leaving it keeps the checks, which onClick relies on
     * to read the choices after calling this.
     */
    private void switchBottomBar() {
        selectStatus = !selectStatus;
        mToolbarSelect.setText(selectStatus ? R.string.cancel : R.string.select);
        mToolbarSelect.setTextColor(selectStatus ? getResources().getColor(R.color.md_red_500) :
                getResources().getColor(R.color.md_white_1000));
        mBottomBar.setVisibility(selectStatus ? View.VISIBLE : View.GONE);
        mSquareViewBinder.setSelect(selectStatus);
        mListViewBinder.setSelect(selectStatus);

        if (selectStatus) {
            for (Photo photo : mPhotos) {
                if (photo.isCheck()){
                    photo.setCheck(false);
                }
            }
        }
        showData();
    }

    /**
     * Flips between grid and list. The overlay is shown before the redraw and hidden after it, and
     * the redraw runs synchronously in between.
     */
    private void switchShowType() {
        showProgressText(true, "Switching");
        status = !status;
        showData();
        showProgressText(false, "Switching");
    }

    @Override
    protected void initData() {
        super.initData();

        // The export button appears only when PREF_EXPORT_SETTING is true, and that preference
        // defaults to off.
        mBtnExport.setVisibility(PrefUtils.getBoolean(this, "PREF_EXPORT_SETTING", false)
                ? View.VISIBLE : View.GONE);

        // Grid mode shows four columns per row.
        mGridLayoutManager = new GridLayoutManager(this, 4);
        mSquareViewBinder = new PhotoSquareViewBinder();
        // Tapping a grid cell opens the video player when isVideoOrPhoto is true and the
        // still-image preview otherwise. Either way the file path goes in EXTRA_IMAGE_PATH.
        mSquareViewBinder.setOnTouchListener((view, photo) -> {
            if (photo.isVideoOrPhoto()) {
                Intent videoIntent = new Intent(this, VideoPlayActivity.class);
                videoIntent.putExtra("EXTRA_IMAGE_PATH", photo.getPath());
                startActivity(videoIntent);
            } else {
                Intent intent = new Intent(this, PicPreviewActivity.class);
                intent.putExtra("EXTRA_IMAGE_PATH", photo.getPath());
                startActivity(intent);
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(this);
        mListViewBinder = new PhotoListViewBinder();
        // The list stays empty until the presenter delivers data, so switching layout or select
        // mode before then shows an empty list instead of failing on null.
        mPhotos = new ArrayList<>();

        String fName = PrefUtils.getString(this, "PREF_PATIENT_FNAME", "");
        String lName = PrefUtils.getString(this, "PREF_PATIENT_LNAME", "");
        mPatientID = PrefUtils.getString(this, "PREF_PATIENT_ID", "");
        mToolbarCenter.setText(String.format("%s %s %s", mPatientID, fName, lName));
        // If the id, first name or last name is missing, nothing is loaded and the toolbar shows
        // only the stored values.
        if (TextUtils.isEmpty(mPatientID) || TextUtils.isEmpty(fName) || TextUtils.isEmpty(lName)) {
            return;
        }
        mPresenter.loadPhoto(mPatientID, fName, lName);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String fName = PrefUtils.getString(this, "PREF_PATIENT_FNAME", "");
        String lName = PrefUtils.getString(this, "PREF_PATIENT_LNAME", "");
        mPatientID = PrefUtils.getString(this, "PREF_PATIENT_ID", "");
        // Recomputed on every resume, so a patient changed in another screen is reflected in later
        // file lookups.
        parentDir = mPatientID + "_" + fName + "_" + lName;

        mToolbarCenter.setText(String.format("%s %s %s", mPatientID, fName, lName));
    }

    @Override
    protected GalleryPresenter onLoadPresenter() {
        return new GalleryPresenter(this);
    }

    @Override
    public void setData(List<Photo> photos) {
        mPhotos = photos;
        showData();
    }

    /**
     * Redraws for the current status. Grid mode hides the list header, uses the grid manager and
     * registers the square binder for Photo, and list mode does the reverse. Registering again
     * replaces the binder for Photo. Setting the adapter again makes the recycler rebuild its
     * views with the new binder and layout manager.
     */
    private void showData() {
        mToolbarDetail.setText(status ? "Detail" : "Content");

        mListTitle.setVisibility(status ? View.GONE : View.VISIBLE);
        if (status) {
            mRecycler.setLayoutManager(mGridLayoutManager);
            mTypeAdapter.register(Photo.class, mSquareViewBinder);
        } else {
            mRecycler.setLayoutManager(mLinearLayoutManager);
            mTypeAdapter.register(Photo.class, mListViewBinder);
        }
        mRecycler.setAdapter(mTypeAdapter);
        mTypeAdapter.setItems(mPhotos);
        mTypeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity ends the sending overlay, including the mail chooser opened with
        // SEND_EMAIL.
        showProgressText(false, "Sending...");
        // Only a successful search that returns data switches the patient.
        if (requestCode == Constants.REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            Patient patient = data.getParcelableExtra("EXTRA_PATIENT");
            mPresenter.switchPatient(patient);
        }
    }

    @Override
    public void onClick(View v) {
        // The bottom bar is visible only in select mode, so this call leaves select mode and hides
        // the bar. Because leaving does not clear checks, the loop below still finds the chosen
        // items.
        switchBottomBar();

        photos = new ArrayList<>();
        // Reads the adapter's current items and keeps only the checked Photo entries, skipping any
        // other item type.
        for (Object photo : mTypeAdapter.getItems()) {
            if (!(photo instanceof Photo)) {
                continue;
            }
            if (((Photo) photo).isCheck()) {
                photos.add((Photo) photo);
            }
        }

        switch (v.getId()) {
            case R.id.btn_export:
                mPresenter.uploadFile(photos);
                break;
            case R.id.btn_send:
                // Mail is limited to four items. Choosing five or more shows a toast and stops
                // before the overlay appears.
                if (photos != null && photos.size() > 4) {
                    Toast.makeText(this, "您最多可以选择4张图片", Toast.LENGTH_LONG).show();
                    return;
                }
                showProgressText(true, "Sending...");
                generateAttachment(photos);
                break;
            case R.id.btn_delete:
                // Deletion waits for the dialog's confirm button; cancel closes the dialog without
                // changes.
                new AlertDialog.Builder(this)
                        .setTitle("Notice")
                        .setMessage("Delete the selected items?")
                        .setPositiveButton("Confirm", (dialog, which) -> mPresenter.deletePhotos(photos))
                        .setNeutralButton("Cancel", null)
                        .show();
                break;
            case R.id.btn_share:
                if (photos == null || photos.isEmpty()) {
                    Toast.makeText(this, "请选择分享文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Files are looked up by name in image_cache/parentDir under the app's private
                // files directory. They are exposed through the FileProvider authority made of the
                // package name plus ".fileprovider".
                File patientDir = new File(getFilesDir(), "image_cache" + File.separator + parentDir);
                if (photos.size() > 1) {
                    ArrayList<Uri> imageUris = new ArrayList<>();
                    for (Photo photo : photos) {
                        // Several items can be shared only as images. Any item with isVideoOrPhoto
                        // true aborts the whole share with a toast, even if earlier URIs were
                        // already built.
                        if (photo.isVideoOrPhoto()) {
                            Toast.makeText(this, "多文件分享只能选择图片", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File file = new File(patientDir, photo.getName());
                        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        imageUris.add(fileUri);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    // Lets the receiving app open the content URIs it is handed.
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, "Share to..."));
                } else {
                    File file = new File(patientDir, photos.get(0).getName());
                    Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    new Share2.Builder(this)
                            .setContentType(photos.get(0).isVideoOrPhoto() ? "video/*" : "image/*")
                            .setShareFileUri(fileUri)
                            .setTitle("Share to...")
                            .build()
                            .shareBySystem();
                }
                break;
            case R.id.btn_download:
                // 申请读写内存卡内容的权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // Without write permission, a request goes out with code 1001. download then
                    // runs from onRequestPermissionsResult, but only if the permission is granted.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                } else {
                    download();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 1001) {
            // Only the first result is checked, since this request code asks for a single
            // permission; a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download();
            }
        }
    }

    /**
     * Copies each selected file out of the private cache. On API 23 (M) and below, FileUtils saves
     * it to the album. On newer versions, UriUtils copies it into Downloads and the returned URI
     * is stored on the photo. The toast reports the number of selected items, e.g. "Download
     * Success: 3" for three.
     */
    private void download() {
        ArrayList<Uri> imageUris = new ArrayList<>();
        File patientDir = new File(getFilesDir(), "image_cache" + File.separator + parentDir);
        for (Photo photo : photos) {
            File file = new File(patientDir, photo.getName());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                FileUtils.saveFileToAlbum(this, file, photo.isVideoOrPhoto());
            } else {
                photo.setUri(UriUtils.copyPrivateToDownload(mContext, file, photo.getName()));
                imageUris.add(photo.getUri());
            }
        }
        Toast.makeText(this, "Download Success: " + photos.size(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds mail attachments on an io thread and mails them on the main thread. With PREF_FORMAT
     * true, the default, every item becomes a bitmap, videos through a thumbnail, and PDFMaker
     * writes images. With it false, PDFMaker builds a PDF and any video stops the work. The
     * subscription is handed to addSubscription.
     */
    private void generateAttachment(List<Photo> photos) {
        addSubscription(Observable.create((ObservableEmitter<List<File>> emitter) -> {
            PDFMaker maker = new PDFMaker();
            List<Bitmap> bitmaps = new ArrayList<>();
            for (Photo photo : photos) {
                if (PrefUtils.getBoolean(this, "PREF_FORMAT", true)) {
                    if (photo.isVideoOrPhoto()) {
                        bitmaps.add(FileUtils.getVideoThumbnail(photo.getPath()));
                    } else {
                        bitmaps.add(BitmapFactory.decodeFile(photo.getPath()));
                    }
                } else {
                    if (photo.isVideoOrPhoto()) {
                        // The refusal is shown on the main thread; this worker just ends.
                        runOnUiThread(() -> {
                            Toast.makeText(this, "不可选择视频文件", Toast.LENGTH_LONG).show();
                            showProgressText(false, "Sending...");
                        });
                        // Returning without emitting means the subscriber receives nothing, so no
                        // mail is sent.
                        return;
                    }
                    bitmaps.add(BitmapFactory.decodeFile(photo.getPath()));
                }
            }
            // PDFMaker reports its finished files through this listener, which forwards them to
            // onNext. It is set before saving starts so the result is not missed.
            maker.setOnSaveFinish(emitter::onNext);
            if (PrefUtils.getBoolean(this, "PREF_FORMAT", true)) {
                maker.viewSaveToImage(this, bitmaps);
            } else {
                maker.createPDF(this, bitmaps);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    showProgressText(false, "Sending...");
                    sendMail(s);
                }, e -> {
                    e.printStackTrace();
                    showProgressText(false, "Sending...");
                }));
    }

    @Override
    public void showProgressText(boolean show, String tip) {
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressTips.setText(tip);
    }

    /**
     * Opens a mail chooser with each file attached as a content URI. Each URI is built from the
     * file of the same name inside pdf_cache under the app's files directory, so the attachments
     * must be there. Any failure while building or starting the intent becomes a toast.
     */
    private void sendMail(List<File> files) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");// 主题
            ArrayList<Uri> imageUris = new ArrayList<>();
            File pdfDir = new File(getFilesDir(), "pdf_cache");
            for (File file : files) {
                Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(pdfDir, file.getName()));
                imageUris.add(fileUri);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            emailIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser returns with SEND_EMAIL, and onActivityResult then hides the overlay.
            startActivityForResult(Intent.createChooser(emailIntent, "Sending email..."), SEND_EMAIL);
        } catch (Throwable t) {
            Toast.makeText(this, "Request failed try again: " + t.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_gallery;
    }
}
