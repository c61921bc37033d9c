/*
 * Manages one patient's folder on local storage for the gallery screen. loadPhoto lists the
 * folder's files, oldest first, as Photo items for the view. switchPatient creates the folder and
 * saves the patient in preferences. deletePhotos and uploadFile read those saved values back, and
 * uploading also needs access key, secret key and bucket settings in preferences. Uploads run one
 * at a time on an io thread, and progress is reported on the main thread.
 */
package cn.ixvolia.photoimaging.module.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.ixvolia.photoimaging.base.BasePresenter;
import cn.ixvolia.photoimaging.data.entity.Patient;
import cn.ixvolia.photoimaging.data.entity.Photo;
import cn.ixvolia.photoimaging.module.contract.GalleryContract;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.Toasts;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GalleryPresenter extends BasePresenter<GalleryContract.View> implements GalleryContract.Presenter {
    private Context mContext;

    public GalleryPresenter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void loadPhoto(String patientID, String fName, String lName) {
        String patientDirName = FileUtils.getPatientDir(patientID, fName, lName);
        // If searchSubFiles returns null, the view keeps its current list. An empty list still
        // reaches setData and clears it.
        List<File> fileList = FileUtils.searchSubFiles(new File(patientDirName));
        if (fileList != null) {// 如果没有目录则返回，有目录则解析对应的数据
            // Sorts by lastModified in ascending order, so a file modified at time 100 is listed
            // before one at 200.
            Collections.sort(fileList, (o1, o2) -> o1.lastModified() == o2.lastModified() ? 0 : o1.lastModified() > o2.lastModified() ? 1 : -1);
            List<Photo> photoList = new ArrayList<>();
            for (File file : fileList) {
                Photo photo = new Photo();
                // Only names ending in lowercase .jpg count as photos; every other file, including
                // .JPG, is typed and flagged as video.
                photo.setType(file.getName().endsWith(".jpg") ? "JPEG 图像" : "MP4 视频");
                // Integer division truncates: 1500 bytes shows as 1 KB, and anything under 1024
                // bytes shows as 0 KB.
                photo.setSize(file.length() / 1024 + " KB");
                photo.setName(file.getName());
                photo.setPath(file.getAbsolutePath());
                photo.setDate(new Date(file.lastModified()));
                photo.setVideoOrPhoto(!file.getName().endsWith(".jpg"));
                photoList.add(photo);
            }
            mView.setData(photoList);
        }
    }

    @Override
    public void switchPatient(Patient patient) {
        // When createPatientDir returns false, nothing is saved or reloaded, so the previously
        // saved patient stays current.
        if (FileUtils.createPatientDir(patient.getPatientID(), patient.getPatientFirstName(), patient.getPatientLastName())) {
            // 如果确定目录存在或者创建成功则保存
            PrefUtils.putString(mContext, "PREF_PATIENT_ID", patient.getPatientID());
            PrefUtils.putString(mContext, "PREF_PATIENT_FNAME", patient.getPatientFirstName());
            PrefUtils.putString(mContext, "PREF_PATIENT_LNAME", patient.getPatientLastName());
            // 刷新界面
            loadPhoto(patient.getPatientID(), patient.getPatientFirstName(), patient.getPatientLastName());
        }
    }

    @Override
    public void deletePhotos(List<Photo> photos) {
        for (Photo photo : photos) {
            // After deleting, the list is rebuilt from disk rather than by removing items, so it
            // shows what is actually still there.
            FileUtils.deleteFile(new File(photo.getPath()));
        }
        String pfName = PrefUtils.getString(mContext, "PREF_PATIENT_FNAME", "");
        String plName = PrefUtils.getString(mContext, "PREF_PATIENT_LNAME", "");
        String pId = PrefUtils.getString(mContext, "PREF_PATIENT_ID", "");
        // The reload needs all three saved values. Until switchPatient has saved a patient they
        // are empty, and the view is not refreshed.
        if (!TextUtils.isEmpty(pId) && !TextUtils.isEmpty(pfName) && !TextUtils.isEmpty(plName)) {
            loadPhoto(pId, pfName, plName);
        }
    }

    @Override
    public void uploadFile(List<Photo> photoList) {
        String keyId = PrefUtils.getString(mContext, "PREF_ACCESS_KEY_ID", "");
        String secretKey = PrefUtils.getString(mContext, "PREF_SECRET_KEY", "");
        // The value stored under PREF_URL is passed below as the bucket name argument of
        // TransferManager.upload.
        String url = PrefUtils.getString(mContext, "PREF_URL", "");
        // If any of the three settings is empty, the method returns before touching the view.
        if (TextUtils.isEmpty(keyId) || TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(url)) {
            Toasts.showShort("Please check your S3 account");
            return;
        }
        String fName = PrefUtils.getString(mContext, "PREF_PATIENT_FNAME", "");
        String lName = PrefUtils.getString(mContext, "PREF_PATIENT_LNAME", "");
        // Remote keys are grouped by patient; for example, ID 7 with names F and L gives the
        // prefix 7_F_L.
        String dirName = String.format("%s_%s_%s",
                PrefUtils.getString(mContext, "PREF_PATIENT_ID", ""), fName, lName);
        // An array holder lets the lambdas below update the counts, since they may only capture
        // effectively final locals.
        int[] progress = new int[2]; // 0 success 1 processed
        // Shows 0/N right away, before any upload starts; an empty list shows nothing.
        mView.showProgressText(!photoList.isEmpty(), String.format(Locale.getDefault(), "uploading %d/%d , success %d/%d", progress[1], photoList.size(), progress[0], photoList.size()));
        BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(keyId, secretKey);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Sets 60,000 ms connect and socket timeouts and allows at most 2 SDK retries of a failed
        // request.
        clientConfiguration.setConnectionTimeout(60 * 1000);
        clientConfiguration.setSocketTimeout(60 * 1000);
        clientConfiguration.setMaxErrorRetry(2);
        AmazonS3Client client = new AmazonS3Client(basicAWSCredentials, clientConfiguration);
        TransferManager transferManager = new TransferManager(client);
        Log.i("MainActivity", "uploadWithTransferUtility: 开始上传");
        addSubscription(// 逐个上传
                Observable.create((ObservableEmitter<Photo> e) -> {
                    for (Photo photo : photoList) {
                        // map runs synchronously inside onNext on this io thread, so each photo's
                        // uploads finish before the next photo is emitted.
                        e.onNext(photo);
                    }
                    // Each upload has finished here, so the manager's threads and client can go.
                    transferManager.shutdownNow();
                })
                        .map(photo -> {
                            try {
                                if (photo.isVideoOrPhoto()) {// 如果是视频则上传原文件和缩略图
                                    String thumbnailPath = FileUtils.getVideoThumbnailPath(photo.getPath(), photo.getName());
                                    if (TextUtils.isEmpty(thumbnailPath)) return false;
                                    // 如果没有成功创建缩略图，则不上传文件
                                    Upload videoUpload = transferManager.upload(url,
                                            dirName + "/original/" + photo.getName(), new File(photo.getPath()));
                                    // waitForCompletion blocks the io thread until the transfer
                                    // ends and throws if it fails; the catch below turns that into
                                    // false.
                                    videoUpload.waitForCompletion();
                                    // The thumb key is built from the first two dot-separated
                                    // parts, so IMG_1.mp4 becomes thumb/IMG_1_thumb.mp4. A name
                                    // with no dot makes strings[1] throw, which is counted as a
                                    // failure.
                                    String[] strings = photo.getName().split("\\.");
                                    Upload thumbPhotoUpload = transferManager.upload(url,
                                            dirName + "/thumb/" + strings[0] + "_thumb." + strings[1],
                                            new File(thumbnailPath));
                                    thumbPhotoUpload.waitForCompletion();
                                } else {
                                    Upload photoUpload = transferManager.upload(url,
                                            dirName + "/original/" + photo.getName(), new File(photo.getPath()));
                                    photoUpload.waitForCompletion();
                                    String[] strings = photo.getName().split("\\.");
                                    // For photos, the thumb key is uploaded from the original file
                                    // itself, so the same bytes go to both keys.
                                    Upload thumbPhotoUpload = transferManager.upload(url,
                                            dirName + "/thumb/" + strings[0] + "_thumb." + strings[1],
                                            new File(photo.getPath()));
                                    thumbPhotoUpload.waitForCompletion();
                                }
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        // Counted on the main thread, so each result below sees its own count.
                        .doOnNext((b) -> {
                            if (b) {
                                progress[0]++;
                            }
                            progress[1]++;
                        })
                        .subscribe((b) -> {
                            // The run is done when attempts equal the list size. An empty list
                            // emits nothing, so no toast is shown for it.
                            if (progress[1] == photoList.size()) {
                                // For example, with 3 items where the second fails, the text shows
                                // 1/3 success 1/3, then 2/3 success 1/3; the third result gives
                                // the toast "2 success, 1 fail" and hides the text.
                                Toasts.showShort("upload complete, " + progress[0] + " success, " + (progress[1] - progress[0]) + " fail");
                                mView.showProgressText(false, "");
                            } else {
                                mView.showProgressText(true,
                                        String.format(Locale.getDefault(), "uploading %d/%d , success %d/%d", progress[1], photoList.size(), progress[0], photoList.size()));
                            }
                            Log.i("MainActivity", "uploadWithTransferUtility: 上传完成 成功：" + progress[0] + " 失败：" + (progress[1] - progress[0]) + " 共计：" + photoList.size());
                        }, e -> {
                            // Reports the counts reached before the stream failed.
                            Toasts.showShort("upload error, " + progress[0] + " success, " + (progress[1] - progress[0]) + " fail");
                            Log.e("MainActivity", "uploadWithTransferUtility: 上传失败" + e.getMessage());
                        }));
    }
}
