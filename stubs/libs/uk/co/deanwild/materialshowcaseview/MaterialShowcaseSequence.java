/*
 * Shows a tour one item at a time on the main looper: start reads the saved index for the sequence
 * id, showLater posts show after the config delay, and each dismiss tap removes the overlay, saves
 * the next index and schedules that item. A tour left midway therefore resumes at that item on the
 * next start, while an index at or past the item count is stored as -1 and stops later starts.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MaterialShowcaseView library's guided tour, which no registry here serves: written
 * from the app's calls alone. It shows its items one after another over the activity: the screen is
 * dimmed except for a circle around the item's view, with the item's text, its dismiss button and,
 * when it has one, a skip button. Dismiss goes on to the next item after the configured delay; skip
 * ends the tour. A sequence id is shown once: how far the user got is kept in prefs, and a finished
 * or skipped tour is not shown again.
 */
public class MaterialShowcaseSequence {

    private static final String PREFS = "material_showcaseview_prefs";
    private static final int FINISHED = -1;

    private static class Item {
        final View target;
        final String content, dismissText, skipText;

        Item(View target, String content, String dismissText, String skipText) {
            this.target = target;
            this.content = content;
            this.dismissText = dismissText;
            this.skipText = skipText;
        }
    }

    private final Activity activity;
    private final String sequenceId;
    private final List<Item> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText, String skipText) {
        items.add(new Item(target, content, dismissText, skipText));
        return this;
    }

    public void start() {
        int next = prefs().getInt("status_" + sequenceId, 0);
        if (next != FINISHED) {
            showLater(next);
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void save(int next) {
        prefs().edit().putInt("status_" + sequenceId, next >= items.size() ? FINISHED : next).apply();
    }

    private void showLater(final int position) {
        if (position >= items.size()) {
            save(FINISHED);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    show(position);
                }
            }
        }, config.getDelay());
    }

    private void show(final int position) {
        final Item item = items.get(position);
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout overlay = new Spotlight(activity, item.target);
        overlay.setClickable(true);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setText(item.content);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        panel.addView(text);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button dismiss = new Button(activity);
        dismiss.setText(item.dismissText);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(overlay);
                save(position + 1);
                showLater(position + 1);
            }
        });
        buttons.addView(dismiss);
        if (item.skipText != null) {
            Button skip = new Button(activity);
            skip.setText(item.skipText);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.removeView(overlay);
                    save(items.size());
                }
            });
            buttons.addView(skip);
        }
        panel.addView(buttons);
        overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Dims the screen except for a circle around the target view (none when the view is absent). */
    private static class Spotlight extends FrameLayout {
        private final View target;
        private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Spotlight(Context context, View target) {
            super(context);
            this.target = target;
            dim.setColor(0xDD1B1B1B);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (target != null && target.getWidth() > 0) {
                int[] at = new int[2];
                int[] me = new int[2];
                target.getLocationInWindow(at);
                getLocationInWindow(me);
                float cx = at[0] - me[0] + target.getWidth() / 2f;
                float cy = at[1] - me[1] + target.getHeight() / 2f;
                path.addCircle(cx, cy, Math.max(target.getWidth(), target.getHeight()) * 0.75f, Path.Direction.CW);
            }
            canvas.drawPath(path, dim);
        }
    }
}
