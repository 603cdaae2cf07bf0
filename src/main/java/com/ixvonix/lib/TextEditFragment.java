/*
 * Lets the user place text on a catalog background, pick its font, color and size, and save the
 * result as a JPEG. Each change goes through renderPreview, which paints into one shared 512x512
 * bitmap in layer order: front image or a solid color, middle image, text, back image. Font,
 * background, color and size choices are written to UserPrefs as they change and read back in
 * onCreateView, so the editor reopens with the last choices. The option rows and the font or
 * background list share one slot: opening a list hides the rows, and picking an item hides the
 * list again. Saving copies the bitmap, writes it on a background task and then adds the result
 * screen.
 */
package com.ixvonix.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrilin.effect.name.avatar.R;
import com.norrilin.mysmokeeffect.activity.SaveAdActivity;

import java.io.File;

public class TextEditFragment extends Fragment implements
        View.OnClickListener {
    /**
     * Stops of the color bar's gradient, paired index by index with GRADIENT_POSITIONS; the same
     * pairs draw the bar in styleSeekBar and pick the color in progressToColor.
     */
    public static final int[] GRADIENT_COLORS;

    static {
        GRADIENT_COLORS = new int[]{-1, -1, -16777216, -65536, -28672, -3070, -16646312, -16711692, -15830539, -8257281, -65080, -65524};
    }

    /**
     * Ascending positions from 0 to 1, one for each entry of GRADIENT_COLORS; progressToColor
     * depends on both the order and the equal lengths.
     */
    public static final float[] GRADIENT_POSITIONS = new float[]{0F, 0.041F, 0.182F, 0.273F, 0.364F, 0.455F, 0.545F, 0.636F, 0.727F, 0.818F, 0.909F, 1.0F};

    private Context appContext;
    private SeekBar colorSeekBar, sizeSeekBar;
    private UserPrefs settings;
    private TextPaint textPaint;
    private LinearLayout optionContainer;
    /**
     * Catalog index of the current background; settings holds the same value as a string.
     */
    private int backgroundIndex = 0;
    private RecyclerView recyclerView;
    private StyleAdapter styleAdapter;
    private BackgroundAdapter backgroundAdapter;
    /**
     * Current text color and pixel size, updated by the seek bars and passed to every
     * renderPreview call.
     */
    private int textColor;
    private float textSize;
    /**
     * Size at progress 0; toTextSize scales it from 1 to 21 times. It must be set before the first
     * toTextSize call.
     */
    private float textBaseSize;
    /**
     * One shared 512x512 bitmap. It is redrawn in place on every render; SaveImageTask writes a
     * copy taken at the save tap, so a save stores the last rendered preview.
     */
    private Bitmap canvasBitmap;
    /**
     * Reloaded from the assets whenever the font changes; the text paint takes it on each render.
     */
    private Typeface typeface;
    /**
     * An index into this array is what settings stores as the font id. The style list may show one
     * extra item at index FONTS.length.
     */
    public static final FontInfo[] FONTS = {
            new FontInfo(R.drawable.ic_font01_normal, R.drawable.ic_font01_pressed, "1.ttf"),
            new FontInfo(R.drawable.ic_font04_normal, R.drawable.ic_font04_pressed, "4.ttc"),
            new FontInfo(R.drawable.ic_font05_normal, R.drawable.ic_font05_pressed, "5.ttf"),
            new FontInfo(R.drawable.ic_font06_normal, R.drawable.ic_font06_pressed, "6.otf"),
            new FontInfo(R.drawable.ic_font07_normal, R.drawable.ic_font07_pressed, "7.ttf"),
            new FontInfo(R.drawable.ic_font08_normal, R.drawable.ic_font08_pressed, "8.ttf"),
            new FontInfo(R.drawable.ic_font09_normal, R.drawable.ic_font09_pressed, "9.ttf"),
            new FontInfo(R.drawable.ic_font10_normal, R.drawable.ic_font10_pressed, "10.ttf")
    };
    private int fontIndex = 0;
    /**
     * Set in onCreateView; when false the style list gets an extra item past the bundled fonts.
     */
    private boolean fontAppInstalled;
    /**
     * While this is empty, color, size and font changes only update the stored values and do not
     * redraw.
     */
    private String overlayText = "";
    private ImageView previewView;
    private ImageView saveIcon;
    /**
     * Time of the last accepted render, for the 33 ms throttle in renderPreview; setting it to 0
     * lets the next render through.
     */
    private long lastDrawTime = 0L;

    /**
     * Shared by every background cell; the cell's tag holds its position as a string.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String curStr = v.getTag().toString();
            int idx = Integer.parseInt(curStr);
            backgroundIndex = idx;

            settings.setBackgroundId(curStr);
            backgroundAdapter.notifyDataSetChanged();

            recyclerView.setVisibility(View.GONE);
            optionContainer.setVisibility(View.VISIBLE);
            // With no text yet, the plain catalog thumbnail is shown instead of a render. If the
            // throttle skips the render, the current image stays.
            if (!TextUtils.isEmpty(overlayText)) {
                Bitmap bm = renderPreview(backgroundIndex, overlayText, textSize, textColor);
                if (bm != null)
                    previewView.setImageBitmap(bm);
            } else {
                previewView.setImageBitmap(EffectCatalog.getInstance().loadPreview(backgroundIndex, appContext));
            }
        }
    };
    private View.OnClickListener fontClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are positions as strings, set in bindStyle.
            String curstr = v.getTag().toString();
            int curId = Integer.parseInt(curstr);
            // The extra item after the bundled fonts links to the font app in the store
            if (!fontAppInstalled && curId == FONTS.length) {
                String url = "https://play.google.com/store/apps/details?id=com.xinmei365.font&referrer=utm_source%3Dsmokeeffect%26utm_medium%3Dmorefont";
                ShareUtils.openUrl(getContext(), url);
                FirebaseAnalytics.getInstance(getContext()).logEvent("more_font", null);
                return;
            }
            // Only a bundled font index reaches this point, so FONTS[fontIndex] in loadTypeface is
            // in range.
            fontIndex = curId;
            settings.setFontsId(curstr);

            // Rebinding moves the pressed icon to the newly picked font.
            styleAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
            optionContainer.setVisibility(View.VISIBLE);
            // The typeface is loaded before rendering so the redraw already uses the new font.
            typeface = loadTypeface(fontIndex);
            if (!TextUtils.isEmpty(overlayText)) {
                Bitmap bm = renderPreview(backgroundIndex, overlayText, textSize, textColor);
                previewView.setImageBitmap(bm);
            }
        }
    };


    /**
     * Restores the stored choices into the bars and fields, renders the background without text,
     * and opens the text prompt. Any exception during setup is handled by the catch below.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        try {
            appContext = getActivity().getApplicationContext();
            settings = new UserPrefs(appContext);
            initViews(view);
            textBaseSize = 16f;


            // On first use the size bar starts in the middle; with a max of 100 that is progress
            // 50, giving 16 * (1 + 20 * 0.5) = 176.
            if (settings.isFirstOperTxtSize()) {
                settings.setTextSizeProgress(sizeSeekBar.getMax() / 2);
            }
            int sizeProgress = settings.getTextSizeProgress();
            sizeSeekBar.setProgress(sizeProgress);
            // toTextSize takes the bar's fraction, not the raw progress.
            textSize = toTextSize((float) sizeProgress / sizeSeekBar.getMax());

            int colorProgress = settings.getColorProgress();
            colorSeekBar.setProgress(colorProgress);
            textColor = progressToColor((float) colorProgress / colorSeekBar.getMax());

            // Ids are stored as strings; a stored value that is not a number throws and lands in
            // the catch below.
            fontIndex = Integer.parseInt(settings.getFontsId());
            typeface = loadTypeface(fontIndex);

            backgroundIndex = Integer.parseInt(settings.getBackgroundId());
            // Null text draws only the background layers. lastDrawTime is still 0 here, so the
            // throttle lets this render through.
            previewView.setImageBitmap(renderPreview(backgroundIndex, null, textSize, textColor));
            showTextDialog();

            AdView adView = view.findViewById(R.id.adView);
            if (adView != null)
                adView.loadAd(new AdRequest.Builder().build());

            // Preloads the native ad that the save tap later shows.
            AdController.getInstance().preloadNativeAd(appContext, "YOUR_SAVE_AD_UNIT_ID");

            // Read before the style list is built, which happens only on the first font tap, so
            // its item count already knows whether to add the extra item.
            fontAppInstalled = PackageUtils.isPackageInstalled(getContext(), "com.xinmei365.font");

            View cornerView = view.findViewById(R.id.corner_ad);
            if (cornerView != null) {
                cornerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failed setup closes the editor, as its back button does, instead of leaving it
            // half set up.
            Log.e("TextEditFragment", "editor setup failed", e);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        return view;
    }

    /**
     * Reads fonts/english/ plus the file name of FONTS[indexId]; an index outside the array
     * throws.
     */
    private Typeface loadTypeface(int indexId) {
        return Typeface.createFromAsset(appContext.getAssets(), "fonts/english/" + FONTS[indexId].fontFileName);
    }

    private void initViews(View view) {
        previewView = view.findViewById(R.id.img_res);
        colorSeekBar = view.findViewById(R.id.seekbar_color);
        sizeSeekBar = view.findViewById(R.id.txt_size_seek_bar);

        optionContainer = view.findViewById(R.id.operation_container);
        recyclerView = view.findViewById(R.id.recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        view.findViewById(R.id.header_text).setVisibility(View.GONE);
        ImageView backIcon = view.findViewById(R.id.header_left_icon);
        backIcon.setVisibility(View.VISIBLE);
        // Back, save, add-text, font and background taps all go to this fragment's onClick, which
        // tells them apart by view id.
        backIcon.setOnClickListener(this);

        saveIcon = view.findViewById(R.id.save_icon);
        saveIcon.setOnClickListener(this);
        saveIcon.setVisibility(View.VISIBLE);
        view.findViewById(R.id.add_text).setOnClickListener(this);
        view.findViewById(R.id.font_style).setOnClickListener(this);
        view.findViewById(R.id.background).setOnClickListener(this);

        // Draws the color gradient as the color bar's track, so the bar shows the colors it
        // selects.
        styleSeekBar(colorSeekBar);
        colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The last change of a drag may have come inside the redraw throttle: draw it now.
                lastDrawTime = 0L;
                onProgressChanged(seekBar, seekBar.getProgress(), true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progresValue,
                                          boolean fromUser) {

                // Progress is stored on every change, drags included, so onCreateView can restore
                // it.
                settings.setColorProgress(progresValue);
                // For example, progress 50 of 100 gives 0.5, which falls between the positions
                // 0.455 and 0.545.
                float percent = (float) progresValue / colorSeekBar.getMax();
                textColor = progressToColor(percent);
                if (!TextUtils.isEmpty(overlayText)) {
                    Bitmap bm = renderPreview(backgroundIndex, overlayText, textSize, textColor);
                    if (bm != null)
                        previewView.setImageBitmap(bm);
                }
            }
        });
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The last change of a drag may have come inside the redraw throttle: draw it now.
                lastDrawTime = 0L;
                onProgressChanged(seekBar, seekBar.getProgress(), true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progresValue,
                                          boolean fromUser) {
                // Any size change ends the first-use state, so onCreateView stops resetting the
                // bar to the middle.
                settings.setFirstOperTxtSize(false);
                settings.setTextSizeProgress(progresValue);
                float percent = (float) progresValue / sizeSeekBar.getMax();
                textSize = toTextSize(percent);
                if (!TextUtils.isEmpty(overlayText)) {
                    Bitmap bm = renderPreview(backgroundIndex, overlayText, textSize, textColor);
                    if (bm != null)
                        previewView.setImageBitmap(bm);
                }
            }
        });
    }

    /**
     * Dispatches on the tapped view's id; the ids are the ones registered in initViews.
     */
    public void onClick(View v) {
        FragmentManager fm = getFragmentManager();
        switch (v.getId()) {
            case R.id.save_icon:
                // Without the storage permission the tap only asks for it; the user has to tap
                // save again after granting it.
                if (PermissionUtils.hasStoragePermission(getContext())) {
                    new SaveImageTask().execute(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
                    FirebaseAnalytics.getInstance(getContext()).logEvent("save_img", null);
                    // The ad screen opens right away, while the save task is still running.
                    AdController.getInstance().startNativeAdActivity(getActivity(),
                            "YOUR_SAVE_AD_UNIT_ID", new Intent(getContext().getApplicationContext(),
                                    SaveAdActivity.class), false);
                } else {
                    PermissionUtils.requestStoragePermissions(getActivity());
                }
                break;
            case R.id.add_text:
                showTextDialog();
                break;
            case R.id.font_style:
                optionContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Each adapter is built on its first use and reused after that; the two lists
                // share one RecyclerView and switch by swapping adapters.
                if (styleAdapter == null) {
                    styleAdapter = new StyleAdapter();
                }
                recyclerView.setAdapter(styleAdapter);
                break;
            case R.id.background:
                optionContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                if (backgroundAdapter == null) {
                    backgroundAdapter = new BackgroundAdapter();
                }
                recyclerView.setAdapter(backgroundAdapter);
                break;
            case R.id.header_left_icon:
                // Closes the editor without a back stack entry, the same way a failed setup does.
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Raw AsyncTask: doInBackground writes the file off the main thread, and onPostExecute adds
     * the result screen on the main thread.
     */
    class SaveImageTask extends AsyncTask {

        private SaveImageTask() {
        }

        /**
         * Saves the copy of the preview taken at the tap under a millisecond-timestamped name. The
         * full path goes through settings, because the task's result is always null.
         */
        protected String saveAvatar(Object... params) {
            String filename = "avatar_" + System.currentTimeMillis() + ".jpg";
            String path;
            File mediaStorageDir = FileUtils.getExternalFileInDir(appContext, "smoke_name_avatar");
            // JPEG at quality 100; the directory comes from FileUtils under the name
            // smoke_name_avatar.
            BitmapUtils.saveBitmap((Bitmap) params[0], new File(
                            mediaStorageDir.getAbsolutePath(), filename),
                    Bitmap.CompressFormat.JPEG, 100);
            path = mediaStorageDir.getAbsolutePath() + "/" + filename;
            // Later read back by handleSaveResult, and possibly by the result screen.
            settings.setResFileName(path);
            return null;
        }

        /**
         * Adds ResultFragment over MainContainer without a back stack entry, then passes the
         * stored path to FileUtils.scanFile; the imagesPath argument is unused.
         */
        protected void handleSaveResult(String imagesPath) {
            super.onPostExecute(imagesPath);
            getFragmentManager().beginTransaction().add(R.id.MainContainer, new ResultFragment()).commitAllowingStateLoss();
            FileUtils.scanFile(getContext(), settings.getResFileName());
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Passes on the copied bitmap given to execute.
            return saveAvatar(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleSaveResult((String) o);
        }

    }

    /**
     * Opens a text prompt that back or an outside tap cannot close; only OK or Cancel close it. OK
     * with an empty field keeps the previous text.
     */
    public void showTextDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.promptlayout);
        final EditText editText = dialog.findViewById(R.id.edit);
        FrameLayout okBtn = dialog.findViewById(R.id.ok);
        FrameLayout cancelBtn = dialog.findViewById(R.id.cancel);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only non-empty input replaces overlayText and triggers a redraw.
                if (!TextUtils.isEmpty(editText.getText())) {
                    overlayText = editText.getText().toString();
                    Bitmap bm = renderPreview(backgroundIndex, overlayText, textSize, textColor);
                    if (bm != null)
                        previewView.setImageBitmap(bm);
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Asks for the soft keyboard to be shown once the field gets focus.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns the shared canvasBitmap after drawing, or null when the throttle skips the call or
     * allocation fails; callers that get null leave the old image. Each call redraws every layer,
     * so no earlier content survives where the layers cover it.
     */
    public Bitmap renderPreview(int index, String text, float textSize, int color) {
        // Skip redraws that come in less than 33 ms after the previous one
        if (System.currentTimeMillis() - lastDrawTime < 33) {
            return null;
        }
        lastDrawTime = System.currentTimeMillis();
        // Allocated once and then reused by every later render and by the save copy.
        if (canvasBitmap == null) {
            try {
                canvasBitmap = Bitmap
                        .createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return null;
            }

        }
        if (canvasBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(canvasBitmap);
        // Every layer is scaled to fill the full 512x512 area, whatever its own size.
        Rect dstRect = new Rect(0, 0, 512, 512);

        Bitmap imageF = EffectCatalog.getInstance().loadLayerFront(index, getActivity());
        if (imageF == null) {
            // With no front image, getKind supplies a color that fills the whole canvas.
            canvas.drawColor(EffectCatalog.getInstance().getKind(index));
        } else {
            drawBitmapSafely(canvas, dstRect, imageF);
        }

        Bitmap imageM = EffectCatalog.getInstance().loadLayerMid(index, getActivity());
        if (imageM != null) {
            drawBitmapSafely(canvas, dstRect, imageM);
        }

        // The text sits between the middle and back layers, so the back layer is drawn over it.
        if (!TextUtils.isEmpty(text)) {
            if (textPaint == null)
                textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(color);
            textPaint.setStyle(Paint.Style.FILL);

            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(typeface);

            int x = canvas.getWidth() / 2;
            // Centers the glyphs vertically: ascent is negative, so for ascent -80 and descent 20
            // the baseline is 256 - (20 - 80) / 2 = 286.
            int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint
                    .ascent()) / 2));
            canvas.drawText(text, x, y, textPaint);
        }

        Bitmap imageB = EffectCatalog.getInstance().loadLayerBack(index, getActivity());
        if (imageB != null) {
            drawBitmapSafely(canvas, dstRect, imageB);
        }
        return canvasBitmap;
    }

    /**
     * Draws the image scaled into dstRect, then recycles it in the finally block even if drawing
     * throws. An image that is already recycled is not drawn, and an analytics event is logged
     * instead.
     */
    private void drawBitmapSafely(Canvas canvas, Rect dstRect, Bitmap image) {
        try {
            if (!image.isRecycled()) {
                canvas.drawBitmap(image, null, dstRect, null);
            } else {
                FirebaseAnalytics.getInstance(getContext()).logEvent("draw_recycled_bitmap", null);
            }
        } finally {
            if (!image.isRecycled()) {
                image.recycle();
            }
        }
    }

    /**
     * Replaces the bar's progress drawable with a rectangle with rounded corners that is filled
     * with the gradient. The shader factory rebuilds the gradient for the drawable's current size,
     * from its top-left to its bottom-right corner.
     */
    private void styleSeekBar(SeekBar seekBar) {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(
                        0f, 0f, width, height, GRADIENT_COLORS, GRADIENT_POSITIONS,
                        Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        drawable.setCornerRadius(10f);
        drawable.setShaderFactory(sf);
        seekBar.setProgressDrawable(drawable);
    }

    /**
     * Linear from textBaseSize at 0 up to 21 times it at 1 or more; for example 0.25 gives 16 * (1
     * + 5) = 96.
     */
    private float toTextSize(float percent) {
        if (percent >= 1) {
            return textBaseSize * 21;
        } else {
            return textBaseSize * (1 + 20 * percent);
        }
    }

    // Maps a seek bar fraction onto the gradient by blending the two surrounding stops
    private int progressToColor(float percent) {
        float cur;
        // At 1 or above, the last stop is returned directly without blending.
        if (percent >= 1) {
            return GRADIENT_COLORS[GRADIENT_COLORS.length - 1];
        }
        for (int i = 0; i < GRADIENT_POSITIONS.length; i++) {
            cur = GRADIENT_POSITIONS[i];
            if (percent <= cur) {
                // Only a fraction of 0 or less matches the first position.
                if (i == 0) {
                    return GRADIENT_COLORS[0];
                } else {
                    // For example 0.5: the first position at or above it is 0.545 at index 7, so
                    // the ratio between stops 6 and 7 is (0.5 - 0.455) / 0.09 = 0.5.
                    return blendColor(GRADIENT_COLORS[i - 1],
                            GRADIENT_COLORS[i], fractionOf(percent,
                                    GRADIENT_POSITIONS[i - 1], cur));
                }
            }
        }
        // Fallback when no position is at or above the fraction.
        return -1;
    }

    /**
     * Blends each RGB channel separately and rounds by adding 0.5 before the cast; the input
     * alphas are dropped and the result is opaque. For example red 0 to 255 at ratio 0.5 gives
     * (int) (127.5 + 0.5) = 128.
     */
    public int blendColor(int c1, int c2, float ratio) {
        int r1 = Color.red(c1);
        int b1 = Color.blue(c1);
        int g1 = Color.green(c1);
        int r2 = Color.red(c2);
        int b2 = Color.blue(c2);
        int g2 = Color.green(c2);

        return Color.argb(0xff, (int) (r1 + ((r2 - r1) * ratio + .5)),
                (int) (g1 + ((g2 - g1) * ratio + .5)), (int) (b1 + ((b2 - b1)
                        * ratio + .5)));
    }

    /**
     * Gives where n lies between min and max as a fraction; for example 0.5 between 0.455 and
     * 0.545 gives 0.5. Equal bounds give Infinity or NaN, because float division does not throw.
     */
    public float fractionOf(float n, float min, float max) {
        return (n - min) / (max - min);
    }

    public static class StyleViewHolder extends RecyclerView.ViewHolder {
        public ImageView styleImage;

        public StyleViewHolder(View itemView) {
            super(itemView);
            this.styleImage = itemView.findViewById(R.id.style_img);
        }
    }

    /**
     * Holds a font's icons for the unselected and selected states and its file name under
     * fonts/english/ in the assets.
     */
    public static class FontInfo {
        public int normalIconRes;
        public int pressedIconRes;
        public String fontFileName;


        public FontInfo(int normal, int pressed, String fileName) {
            normalIconRes = normal;
            pressedIconRes = pressed;
            fontFileName = fileName;
        }

    }

    public static class BackgroundViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundImage;

        public BackgroundViewHolder(View itemView) {
            super(itemView);
            this.backgroundImage = itemView.findViewById(R.id.bg_img);
        }
    }

    /**
     * One cell per catalog entry, each showing the entry's thumbnail; every cell shares
     * backgroundClickListener.
     */
    public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundViewHolder> {

        public BackgroundViewHolder createBackgroundHolder(ViewGroup parent,
                                                           int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.bg_adapter, parent, false);
            return new BackgroundViewHolder(itemView);
        }

        public void bindBackground(BackgroundViewHolder holder, final int position) {
            // The position is stored as a string, which backgroundClickListener parses back and
            // saves.
            holder.backgroundImage.setTag("" + position);
            holder.backgroundImage.setOnClickListener(backgroundClickListener);
            holder.backgroundImage.setImageBitmap(EffectCatalog.getInstance().loadPreview(position, appContext));

        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBackgroundHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BackgroundViewHolder holder, int position) {
            bindBackground(holder, position);
        }

        @Override
        public int getItemCount() {
            return EffectCatalog.getInstance().size();
        }

    }

    /**
     * Lists the bundled fonts plus, when fontAppInstalled is false, one extra item; every cell
     * shares fontClickListener.
     */
    public class StyleAdapter extends RecyclerView.Adapter<StyleViewHolder> {

        public StyleViewHolder createStyleHolder(ViewGroup parent,
                                                 int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.style_adapter, parent, false);
            return new StyleViewHolder(itemView);
        }

        public void bindStyle(StyleViewHolder holder, final int position) {
            holder.styleImage.setTag(String.valueOf(position));
            holder.styleImage.setOnClickListener(fontClickListener);

            // The extra item sits at FONTS.length and shows its own icon; of the bundled fonts,
            // only the one at fontIndex shows its pressed icon.
            if (!fontAppInstalled && position == FONTS.length) {
                holder.styleImage.setImageResource(R.drawable.ic_font_more);
            } else if (position != fontIndex) {
                holder.styleImage.setImageResource(FONTS[position].normalIconRes);
            } else {
                holder.styleImage.setImageResource(FONTS[position].pressedIconRes);
            }

        }

        @Override
        public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStyleHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(StyleViewHolder holder, int position) {
            bindStyle(holder, position);
        }

        @Override
        public int getItemCount() {
            // For example, with 8 bundled fonts there are 9 items when fontAppInstalled is false
            // and 8 when it is true.
            return FONTS.length + (fontAppInstalled ? 0 : 1);
        }

    }
}
