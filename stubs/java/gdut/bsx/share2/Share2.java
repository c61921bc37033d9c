/*
 * Stand-in for the Share2 library (gdut.bsx.share2), which no registry here serves: written from
 * this app's caller (GalleryActivity). It sends one file to the system share chooser.
 */
package gdut.bsx.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Share2 {
    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    public void shareBySystem() {
        // Unlike the library, which checks its parameters first and skips sharing when the file
        // Uri is null, this stub always starts the chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(builder.contentType);
        share.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, builder.title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.activity.startActivity(chooser);
    }

    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private Uri shareFileUri;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
