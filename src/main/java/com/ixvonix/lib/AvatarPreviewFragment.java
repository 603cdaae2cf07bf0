/*
 * Shows the images saved in the app's external "smoke_name_avatar" folder as a three-column grid
 * of thumbnails. Tapping a thumbnail stores that file's absolute path in UserPrefs and stacks a
 * ResultFragment over MainContainer, and the header's back icon removes this fragment. The outer
 * files array is the shared state: onCreateView fills it, and the inner adapter reads it each time
 * it counts or binds items instead of keeping its own copy.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrilin.effect.name.avatar.R;

import java.io.File;

public class AvatarPreviewFragment extends Fragment {

    RecyclerView recyclerView;
    private ImageView backIcon;
    private File files[];

    /**
     * listFiles returns null when the folder cannot be listed, and getItemCount turns that into an
     * empty grid. Grid position n always maps to files[n], in whatever order listFiles gives.
     */
    private void loadFiles(Context ctx) {
        files = FileUtils.getExternalFileInDir(ctx, "smoke_name_avatar").listFiles();
    }

    private void bindViews(View fragView) {

        recyclerView = fragView.findViewById(R.id.PreviewRecyclerView);
        backIcon = fragView.findViewById(R.id.header_left_icon);
        backIcon.setVisibility(View.VISIBLE);

        backIcon.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // commitAllowingStateLoss lets the removal go through even after the activity has
                 // saved its state, instead of throwing.
                 getFragmentManager().beginTransaction().remove(AvatarPreviewFragment.this).commitAllowingStateLoss();
             }
         });

        fragView.findViewById(R.id.header_text).setVisibility(View.GONE);

        setupGrid();
    }

    private void setupGrid() {
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(new ThumbAdapter(getActivity()));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        bindViews(view);
        // This runs after setupGrid has already attached the adapter. It still works because the
        // adapter reads files only when the RecyclerView later counts and binds items, not when
        // the adapter is built.
        loadFiles(getContext());
        return view;
    }

    public class ThumbAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

        private Context context;

        UserPrefs settings;

        public ThumbAdapter(Context ctx) {
            this.context = ctx;
            settings = new UserPrefs(context);
        }

        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mywork_adapter, parent, false);
            return new ThumbViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, int position) {

            // The position is kept as a string tag so the shared click listener can tell which
            // file was tapped. For example, position 4 becomes "4" and is parsed back to 4 on
            // click.
            holder.preview.setTag("" + position);
            holder.preview.setImageBitmap(BitmapUtils.loadBitmap(files[position].getAbsolutePath()));
            holder.preview.setOnClickListener(itemClickListener);
        }

        @Override
        public int getItemCount() {
            return files != null ? files.length : 0;
        }

        /**
         * A single listener serves every thumbnail, so it relies entirely on the tag set in
         * onBindViewHolder to find the file.
         */
        public View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int pos = Integer.parseInt(view.getTag().toString());
                String path = files[pos].getAbsolutePath();
                settings.setResFileName(path);

                // Because of addToBackStack, Back pops the ResultFragment and returns to this grid
                // with the selection already saved.
                getFragmentManager().beginTransaction().add(R.id.MainContainer, new ResultFragment()).addToBackStack(null).commitAllowingStateLoss();

            }
        };
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {

        ImageView preview;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.ThemePreviewImage);
        }
    }
}
