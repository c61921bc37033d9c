/*
 * Lists the objects of an S3 bucket named by the stored URL, groups them into folders by the
 * second segment of each key, and shows the folders in a four-column grid. Each onResume runs
 * loadList again. The listing runs on an I/O thread, the grouping on a computation thread, and the
 * result reaches the views on the main thread through showList. mFolderList is the shared state:
 * each successful load replaces it, and the search button hands whatever it holds at click time to
 * RemoteSearchActivity. Tapping a folder opens RemoteGalleryActivity with that one folder.
 */
package cn.ixvolia.photoimaging.module.view.remote;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.adapter.RemoteSquareViewBinder;
import cn.ixvolia.photoimaging.base.BaseActivity;
import cn.ixvolia.photoimaging.data.entity.PhotoCache;
import cn.ixvolia.photoimaging.data.entity.RemoteFolder;
import cn.ixvolia.photoimaging.util.Constants;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.Toasts;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.drakeet.multitype.MultiTypeAdapter;

public class RemoteListActivity extends BaseActivity {

  /**
   * layout
   */
  private MultiTypeAdapter mTypeAdapter;
  private LinearLayout mProgressContainer;
  private TextView mToolbarCenter;
  private TextView mProgressTips;

  /**
   * Read by the search click listener only when clicked, so a search before the first load
   * finishes passes the empty list made in initData.
   */
  private ArrayList<RemoteFolder> mFolderList;

  @Override
  protected void initView() {
    TextView backBtn = findViewById(R.id.toolbar_left);
    backBtn.setOnClickListener(v -> finish());

    mToolbarCenter = findViewById(R.id.toolbar_center);

    TextView search = findViewById(R.id.toolbar_search);
    search.setOnClickListener(v -> {

      Intent intent = new Intent(RemoteListActivity.this, RemoteSearchActivity.class);
      intent.putParcelableArrayListExtra(Constants.EXTRA_PATIENT_LIST, mFolderList);
      startActivity(intent);

    });

    RecyclerView recycler = findViewById(R.id.recycler);
    mTypeAdapter = new MultiTypeAdapter();
    recycler.setLayoutManager(new GridLayoutManager(RemoteListActivity.this, 4));
    RemoteSquareViewBinder remoteSquareViewBinder = new RemoteSquareViewBinder();
    mTypeAdapter.register(RemoteFolder.class, remoteSquareViewBinder);
    // The gallery gets the tapped item under EXTRA_IMAGE, the same key RemoteSearchActivity uses
    // to send a RemoteFolder.
    remoteSquareViewBinder.setOnTouchListener((v, t) -> {
      Intent gallery = new Intent(RemoteListActivity.this, RemoteGalleryActivity.class);
      gallery.putExtra(Constants.EXTRA_IMAGE, t);
      startActivity(gallery);
    });
    recycler.setAdapter(mTypeAdapter);

    mProgressContainer = findViewById(R.id.progress_container);
    mProgressTips = findViewById(R.id.progress_tips);
  }

  @Override
  protected void initData() {
    super.initData();
    mToolbarCenter.setText("MyCloud");
    mFolderList = new ArrayList<>();

  }

  /**
   * Reloading here fetches the list again each time the screen comes back to the foreground, not
   * only once at start.
   */
  @Override
  protected void onResume() {
    super.onResume();
    loadList();
  }

  public void showProgressText(boolean isShow, String text) {
    mProgressContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
    mProgressTips.setText(text);
  }

  /**
   * The cast holds because the mapping step in loadList returns an ArrayList. The adapter and
   * mFolderList then hold the same list, so the search screen gets exactly the folders on screen.
   */
  public void showList(List<RemoteFolder> list) {
    this.mFolderList = (ArrayList<RemoteFolder>) list;
    mTypeAdapter.setItems(list);
    mTypeAdapter.notifyDataSetChanged();
  }

  public void loadList() {

    String access_key_id = PrefUtils.getString(mContext, Constants.PREF_ACCESS_KEY_ID, "");
    String secret_key = PrefUtils.getString(mContext, Constants.PREF_SECRET_KEY, "");
    String url = PrefUtils.getString(mContext, Constants.PREF_URL, "");
    // All three settings must be non-empty. Otherwise no request is made, no progress is shown and
    // the grid keeps what it showed before.
    if (!TextUtils.isEmpty(access_key_id) && !TextUtils.isEmpty(secret_key) && !TextUtils.isEmpty(url)) {

      showProgressText(true, "loading...");

      // RxJava passes a throwable thrown inside the create lambda, such as a failed listObjects
      // call, to the error callback below, just like the null-listing case.
      addSubscription(Observable.create(
          (ObservableOnSubscribe<List<S3ObjectSummary>>) emitter -> {

            // A new client is built from the stored keys on every load, so changed settings take
            // effect on the next resume.
            BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(access_key_id, secret_key);
            TransferManager transferManager = new TransferManager(basicAWSCredentials);
            AmazonS3 amazonS3Client = transferManager.getAmazonS3Client();

            // The stored URL, with "/user" removed, is used as the bucket name.
            ObjectListing objectListing = amazonS3Client.listObjects(url.replace("/user", ""));   //传入url去掉/user
            // One manager per listing: its threads and connections end with it.
            transferManager.shutdownNow();

            if (objectListing != null) {
              emitter.onNext(objectListing.getObjectSummaries());
            } else {
              emitter.onError(new Throwable("Please check your S3 account"));
            }

          })
          .subscribeOn(Schedulers.io())
          .observeOn(Schedulers.computation())
          .map(list -> {
            // nameCaches records the folder names already created, so each folder appears once, in
            // the order its first file is listed.
            Set<String> nameCaches = new HashSet<>();
            List<RemoteFolder> remoteFolders = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
              if (TextUtils.isEmpty(list.get(i).getKey())) {
                continue;
              }
              // A key must split into exactly four segments, root/folder/kind/file.
              // "root/F/original/" splits into three because split drops trailing empty strings,
              // so it is skipped. Any entry whose third segment is "thumb" is skipped too, so
              // thumbnails never become items of their own.
              String[] split = list.get(i).getKey().split("/");
              if (split.length != 4 || "thumb".equals(split[2])) {
                continue;
              }
              String folderName = split[1];
              String[] nameParts = split[3].split("\\.");
              // For "root/ID_F_L/original/a.jpg" the folder is "ID_F_L" and the thumbnail key is
              // "root/ID_F_L/thumb/a_thumb.jpg"; a name with no dot gets "a_thumb". Size uses
              // integer division, so 1536 bytes shows as "1 KB". Any key not ending in ".jpg" is
              // labelled and flagged as video.
              PhotoCache cache = new PhotoCache(
                  folderName,
                  split[3],
                  split[0] + "/" + split[1] + "/" + split[2].replace("original", "thumb") + "/" + nameParts[0] + "_thumb" + (nameParts.length > 1 ? "." + nameParts[1] : ""),
                  list.get(i).getKey(),
                  list.get(i).getSize() / 1024 + " KB",
                  list.get(i).getLastModified(),
                  list.get(i).getKey().endsWith(".jpg") ? "JPEG 图片" : "MP4 视频",
                  !list.get(i).getKey().endsWith(".jpg")
              );
              // Names in remoteFolders are unique, so exactly one folder matches and gets the file
              // appended.
              if (nameCaches.contains(folderName)) {
                for (int j = 0; j < remoteFolders.size(); j++) {
                  RemoteFolder remoteFolder = remoteFolders.get(j);
                  if (remoteFolder.getName().equals(folderName)) {
                    remoteFolder.getSummaries().add(cache);
                  }
                }
              } else {
                // The first file of a new folder: the folder is created with a one-item list and
                // its name is recorded.
                RemoteFolder remoteFolder = new RemoteFolder();
                remoteFolder.setName(folderName);
                List<PhotoCache> photoCaches = new ArrayList<>();
                photoCaches.add(cache);
                remoteFolder.setSummaries(photoCaches);
                remoteFolders.add(remoteFolder);
                nameCaches.add(folderName);
              }

            }
            return remoteFolders;
          })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(list -> {
                // Both callbacks hide the progress view. On failure the grid keeps its previous
                // folders and mFolderList is left unchanged.
                showProgressText(false, "loading...");
                showList(list);
              }, t -> {
                showProgressText(false, "loading...");
                Toasts.showShort("load fail, please check your S3 account and network");
                Log.e("MainActivity", "uploadWithTransferUtility: 下载失败" + t.getMessage());
              }
          ));

    } else {
      Toasts.showShort("Please check your S3 account");
    }
  }

  @Override
  protected int setLayoutResourceID() {
    return R.layout.activity_remote_list;
  }
}
