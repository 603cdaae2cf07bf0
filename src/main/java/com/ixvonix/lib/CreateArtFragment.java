/*
 * Shows each effect in the shared catalog as a three-column grid of preview thumbnails with
 * titles, and opens the text editor for the one tapped. onCreateView first wires the views and
 * sets the adapter, then fills the catalog with defaults if it is empty; the adapter reads the
 * catalog during layout and binding, which come after onCreateView returns. A tap stores the
 * picked index in the user settings, where TextEditFragment reads its starting background. The tap
 * then adds the editor on top and logs an analytics event, and the header's back icon removes this
 * fragment.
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrilin.effect.name.avatar.R;

public class CreateArtFragment extends Fragment {
    /**
     * Set in initViews, which must run before setupPreviewGrid uses it.
     */
    RecyclerView previewRecycler;
    private ImageView backButton;


    /**
     * Finds the grid and shows the shared header's back icon with its title hidden, then builds
     * the grid at the end, once previewRecycler is assigned.
     */
    private void initViews(View view) {
        previewRecycler = view
                .findViewById(R.id.PreviewRecyclerView);

        backButton = view.findViewById(R.id.header_left_icon);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes this fragment without touching the back stack; commitAllowingStateLoss
                // lets the commit run even after the activity has saved its state.
                getFragmentManager().beginTransaction().remove(CreateArtFragment.this).commitAllowingStateLoss();
            }
        });
        view.findViewById(R.id.header_text).setVisibility(View.GONE);
        setupPreviewGrid();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        initViews(view);
        // A catalog that is already filled is left as it is, so coming back to this screen keeps
        // the loaded entries.
        if (EffectCatalog.getInstance().isEmpty()) {
            EffectCatalog.getInstance().loadDefaults();
        }
        return view;
    }


    private void setupPreviewGrid() {
        // The layout manager and adapter both take the activity as their context, so this needs
        // the fragment to be attached.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(
                getActivity(), 3);
        previewRecycler.setLayoutManager(layoutManager);
        previewRecycler.setAdapter(new PreviewAdapter(getActivity()));

    }

    /**
     * Holds the image and title views of one grid cell so binding does not search the cell layout
     * again.
     */
    public class PreviewViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        TextView themeName;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            this.previewImage = itemView.findViewById(R.id.ThemePreviewImage);
            themeName = itemView.findViewById(R.id.text);
        }
    }

    public class PreviewAdapter extends RecyclerView.Adapter<PreviewViewHolder> {
        private Context context;
        /**
         * Used only by the click listener to store the picked background index.
         */
        UserPrefs settings;
        public PreviewAdapter(Context context) {
            this.context = context;
            this.settings = new UserPrefs(context);
        }

        public PreviewViewHolder createPreviewHolder(ViewGroup parent,
                                                     int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because the RecyclerView adds the cell view itself.
            View itemView = layoutInflater.inflate(R.layout.preview_adapter, parent, false);

            return new PreviewViewHolder(itemView);
        }


        public void bindPreview(PreviewViewHolder holder, int position) {
            // The position is kept as a string tag because one listener serves every cell and
            // parses it back; cell 4 gets tag "4".
            holder.previewImage.setTag(""+position);
            // The thumbnail is loaded from the catalog on each bind, on the main thread.
            holder.previewImage.setImageBitmap(EffectCatalog.getInstance().loadPreview(position, context));
            holder.previewImage.setOnClickListener(itemClickListener);
            holder.themeName.setText(EffectCatalog.getInstance().getTitle(position));
        }

        @Override
        public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPreviewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PreviewViewHolder holder, int position) {
            bindPreview(holder, position);
        }

        @Override
        public int getItemCount() {
            // The grid has one cell per catalog entry, so the count follows whatever the catalog
            // holds when layout runs.
            return EffectCatalog.getInstance().size();
        }

        public View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A missing or non-numeric tag throws here and is caught below, so the tap
                    // only prints the trace.
                    int pickedMaskIndex = Integer.parseInt(v.getTag().toString());
                    // Stored as a string, the form the editor parses with Integer.parseInt in its
                    // onCreateView.
                    settings.setBackgroundId(""+pickedMaskIndex);
                    // Added over MainContainer rather than replacing the grid, and pushed on the
                    // back stack so Back returns to it.
                    getFragmentManager().beginTransaction().add(R.id.MainContainer, new TextEditFragment()).addToBackStack(null).commitAllowingStateLoss();
                    Bundle eventParams = new Bundle();
                    eventParams.putString("select_bg", EffectCatalog.getInstance().getTitle(pickedMaskIndex));
                    FirebaseAnalytics.getInstance(getContext()).logEvent("preview_click", eventParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

}
