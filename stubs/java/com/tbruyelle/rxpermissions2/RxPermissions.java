/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves: written from this app's callers (BaseActivity, BaseFragment, MainActivity). It asks
 * Android for the permissions for real, through a headless framework fragment: Android hands the
 * answer to that fragment itself, whatever the activity's own onRequestPermissionsResult does.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public RxPermissions(Fragment fragment) {
        mActivity = fragment.getActivity();
    }

    /**
     * When the upstream emits, asks for the permissions not granted yet and, once the user has
     * answered, emits one Permission for them all: granted when every one is, with the rationale
     * flag when any denied one has it.
     */
    public <T> ObservableTransformer<T, Permission> ensureEachCombined(final String... permissions) {
        return upstream -> upstream.flatMap(o -> request(permissions).toList().toObservable().map(answers -> {
            boolean granted = true;
            boolean rationale = false;
            for (Permission answer : answers) {
                granted &= answer.granted;
                rationale |= answer.shouldShowRequestPermissionRationale;
            }
            return new Permission(android.text.TextUtils.join(", ", permissions), granted, rationale);
        }));
    }

    /**
     * Unlike the library, which throws IllegalArgumentException when no permission is given, this
     * stub then completes without asking, so ensureEachCombined emits one granted Permission.
     */
    private Observable<Permission> request(String... permissions) {
        List<Observable<Permission>> results = new ArrayList<>();
        List<String> ask = new ArrayList<>();
        RequestFragment fragment = getFragment();
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED) {
                results.add(Observable.just(new Permission(name, true, false)));
            } else {
                PublishSubject<Permission> subject = PublishSubject.create();
                // The library reuses the subject of a request still pending for the same
                // permission and asks only once; this stub replaces that subject, so the earlier
                // subscriber is never answered.
                fragment.subjects.put(name, subject);
                ask.add(name);
                results.add(subject);
            }
        }
        if (!ask.isEmpty()) {
            fragment.requestPermissions(ask.toArray(new String[0]), 42);
        }
        return Observable.concat(results);
    }

    private RequestFragment getFragment() {
        FragmentManager manager = mActivity.getFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static class RequestFragment extends android.app.Fragment {
        final java.util.Map<String, PublishSubject<Permission>> subjects = new java.util.HashMap<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject == null) {
                    continue;
                }
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted,
                        !granted && shouldShowRequestPermissionRationale(permissions[i])));
                subject.onComplete();
            }
        }
    }
}
