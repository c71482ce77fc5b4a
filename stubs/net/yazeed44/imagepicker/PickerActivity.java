// Stand-in for yazeed44's image picker (not served): lists the images in the shared picture folders,
// newest first, and returns one path, or up to MAX_MULTI paths in multi-pick mode. Views built in code.
package net.yazeed44.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rapid.decoder.BitmapLoader;
import rapid.decoder.BitmapDecoder;

public class PickerActivity extends Activity {
    /** The collage takes two to six images. */
    private static final int MIN_MULTI = 2, MAX_MULTI = 6;

    private final List<File> images = new ArrayList<>();
    private final List<String> picked = new ArrayList<>();
    private boolean multiple;
    private Button done;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = getIntent().getBooleanExtra("pickedMultipleKey", false);
        String[] preset = getIntent().getStringArrayExtra("pickedImagesKey");
        if (multiple && preset != null) picked.addAll(Arrays.asList(preset));

        // Images come from a recursive walk of these public folders, not from the media store the
        // library queries, so pictures kept elsewhere are not listed and folders that cannot be
        // listed are skipped.
        for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOWNLOADS}) {
            collect(Environment.getExternalStoragePublicDirectory(dir));
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (multiple) {
            done = new Button(this);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (picked.size() < MIN_MULTI) return;
                    setResult(RESULT_OK, new Intent().putExtra("pickedImagesKey", picked.toArray(new String[picked.size()])));
                    finish();
                }
            });
            root.addView(done);
            updateDone();
        }
        TextView empty = new TextView(this);
        empty.setText("No images");
        root.addView(empty);
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setEmptyView(empty);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public File getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(PickerActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String path = getItem(position).getAbsolutePath();
                // Each thumbnail is decoded here on the UI thread as the grid asks for it, scaled
                // so its short side is at most one cell wide, whereas the library loads thumbnails
                // in the background.
                BitmapLoader loader = BitmapDecoder.from(path);
                int side = Math.max(1, Math.min(loader.sourceWidth(), loader.sourceHeight()));
                view.setImageBitmap(loader.scaleBy(Math.min(1f, (float) size / side)).decode());
                boolean on = picked.contains(path);
                view.setPadding(on ? 8 : 0, on ? 8 : 0, on ? 8 : 0, on ? 8 : 0);
                view.setBackgroundColor(on ? Color.rgb(0x33, 0xb5, 0xe5) : Color.TRANSPARENT);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position).getAbsolutePath();
                if (!multiple) {
                    setResult(RESULT_OK, new Intent().putExtra("pickedImageKey", path));
                    finish();
                    return;
                }
                if (!picked.remove(path) && picked.size() < MAX_MULTI) picked.add(path);
                updateDone();
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void collect(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) collect(f);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) images.add(f);
        }
    }

    private void updateDone() {
        done.setText("Done (" + picked.size() + "/" + MAX_MULTI + ")");
        done.setEnabled(picked.size() >= MIN_MULTI);
    }
}
