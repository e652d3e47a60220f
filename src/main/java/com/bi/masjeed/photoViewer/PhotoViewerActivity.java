package com.bi.masjeed.photoViewer;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.bi.masjeed.R;
import com.bi.masjeed.helper.BitmapHelper;

/**
 * Shows full screen the picture saved with BitmapHelper.saveTemporaryImage just before this
 * screen was started.
 */
public class PhotoViewerActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        ImageView photoImageView = (ImageView) findViewById(R.id.photoImageView);
        photoImageView.setImageBitmap(BitmapHelper.getTemporaryImage(this));
    }
}
