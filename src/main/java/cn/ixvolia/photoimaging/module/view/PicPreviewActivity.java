/*
 * Shows a single image from the file path passed in EXTRA_IMAGE_PATH, loading it with Glide, and
 * closes when the cancel button is tapped.
 */
package cn.ixvolia.photoimaging.module.view;

import android.os.Bundle;
import android.widget.ImageView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.BaseActivity;

import com.bumptech.glide.Glide;

public class PicPreviewActivity extends BaseActivity {

    private String mPath;
    private ImageView mLaunchIcon;
    private ImageView mCancel;


    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // The path is read here and later handed to Glide in initView. A missing extra leaves it
        // null.
        mPath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
    }

    @Override
    protected void initView() {
        mLaunchIcon = findViewById(R.id.launch_icon);
        Glide.with(this).load(mPath).into(mLaunchIcon);

        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(v->finish());
    }

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_preview_pic;
    }
}
