/*
 * Shows a collapsing-toolbar screen with a fixed header image, a back-arrow navigation icon and a
 * fixed title, all set once in onCreate.
 */
package com.bradedex.zzplay.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.bradedex.zzplay.R;

public class ActivityEditorChoice extends AppCompatActivity {
    private ImageView headerImage;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;

    private void initViews() {
        headerImage = findViewById(R.id.edc_image);
        Drawable background = getResources().getDrawable(R.drawable.ic_id_icon);
        headerImage.setBackground(background);
        toolbar = findViewById(R.id.edc_toolbar);
        // Only the icon is set here; no navigation click listener is attached.
        Drawable homeAsUp = getResources().getDrawable(R.drawable.jpush_ic_richpush_actionbar_back);
        toolbar.setNavigationIcon(homeAsUp);
        toolbar.setTitle("编辑精选");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_choice);

        initViews();
    }
}
