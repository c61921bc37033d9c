/*
 * Shows the launch-screen layout as an about page, makes the version and description texts
 * visible, and closes when the root layout is tapped.
 */
package cn.ixvolia.photoimaging.module.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.BaseActivity;

public class AboutActivity extends BaseActivity{
    @Override
    protected void initView() {
        RelativeLayout activity_relative = findViewById(R.id.all);
        TextView versionName = findViewById(R.id.version);
        TextView des = findViewById(R.id.des);
        versionName.setVisibility(View.VISIBLE);
        des.setVisibility(View.VISIBLE);
        // A tap anywhere on the root view ends the page and returns to the caller.
        activity_relative.setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_launch;
    }
}
