// Stand-in for the design library's Snackbar, which no registry here serves.
// Only the members the app calls: a bar with the text and an optional action button, added at
// the bottom of the view's window and removed when its time is up.
package android.support.design.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    /**
     * In this stub the durations are milliseconds passed straight to postDelayed. In the design
     * library, LENGTH_SHORT and LENGTH_LONG are codes (-1 and 0) that the library maps to its own
     * display times.
     */
    public static final int LENGTH_SHORT = 2000;
    public static final int LENGTH_LONG = 3500;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final Button action;
    private final int duration;
    private final Runnable dismiss = new Runnable() {
        @Override
        public void run() {
            parent.removeView(bar);
        }
    };

    private Snackbar(View view, CharSequence text, int duration) {
        this.parent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        this.duration = duration;
        bar = new LinearLayout(view.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(view.getContext());
        message.setText(text);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(view.getContext());
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    public View getView() {
        return bar;
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                parent.removeCallbacks(dismiss);
                dismiss.run();
            }
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    public void show() {
        if (bar.getParent() == null) {
            parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        parent.removeCallbacks(dismiss);
        parent.postDelayed(dismiss, duration);
    }

    public boolean isShown() {
        return bar.getParent() != null;
    }
}
