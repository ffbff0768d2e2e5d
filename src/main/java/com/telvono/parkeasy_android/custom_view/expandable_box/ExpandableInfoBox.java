/*
 * Wraps an existing layout as a collapsible info box: tapping the title row toggles between an
 * expanded state that shows the content area and divider line and a collapsed state that hides
 * them. setContentLayout inflates content into an inner canvas, and the title's end icon swaps
 * between an info icon and a close icon with the state. State changes are applied on the UI thread
 * and reported to an optional listener.
 */
package com.telvono.parkeasy_android.custom_view.expandable_box;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.telvono.parkeasy_android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExpandableInfoBox {

    private static final String TAG = "ExpandableInfoBox";
    /**
     * Child views are looked up once in the constructor, so the wrapped layout must contain the
     * content, title, title text, line and canvas ids.
     */
    LinearLayout expandable_layout, expand_content, expand_title, canvas;
    TextView expand_title_text;
    View expand_line;
    /**
     * Starts false, so a new box reports COLLAPSED even though the constructor does not hide the
     * content views.
     */
    boolean isexpanded;

    public static final int EXPANDED = 0;
    public static final int COLLAPSED = 1;
    /**
     * Values match the View visibility constants, since setVisibility passes them straight to the
     * wrapped layout.
     */
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 4;
    public static final int GONE = 8;

    Activity activity;
    int contentLayout;
    View customizedView;

    public ExpandableInfoBox(Activity act, LinearLayout expandable_layout) {
        activity = act;
        this.expandable_layout = expandable_layout;
        expand_content = expandable_layout.findViewById(R.id.expand_content_layout);
        expand_title = expandable_layout.findViewById(R.id.title_layout);
        expand_title_text = expandable_layout.findViewById(R.id.title_textview);
        expand_line = expandable_layout.findViewById(R.id.expand_line);
        canvas = expandable_layout.findViewById(R.id.canvas);
        expand_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the flag, which is only updated inside the runnables that expand and
                // collapse post to the UI thread.
                if (!isexpanded) {
                    expand();
                } else {
                    collapse();
                }
            }
        });
    }

    @IntDef({EXPANDED, COLLAPSED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    @IntDef({VISIBLE, INVISIBLE, GONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Visibility {
    }

    public void setVisibility(@Visibility int visibility) {
        expandable_layout.setVisibility(visibility);
    }

    public void setTitle(String title) {
        expand_title_text.setText(title);
    }

    public View setContentLayout(int layoutResourceId) {
        // Clears earlier content so repeated calls replace the layout rather than stack layouts.
        canvas.removeAllViews();
        contentLayout = layoutResourceId;
        expand_title_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_icon_blue, 0);
        return inflateContent();
    }

    private View inflateContent() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the new views to canvas and returns canvas
        // itself, so callers receive the canvas rather than the inflated layout's root.
        customizedView = inflater.inflate(contentLayout, canvas);
        return customizedView;
    }

    public void expand() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expand_content.setVisibility(View.VISIBLE);
                expand_line.setVisibility(View.VISIBLE);
                expand_title_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.x_icon_blue, 0);

                // The listener runs before the flag changes, so getState called from inside it
                // still reports COLLAPSED.
                if (onStateChangeListener != null) {
                    onStateChangeListener.onStateChange(EXPANDED);
                }
                isexpanded = true;
                // Moves the box to the top of its parent's child order so it draws above its
                // siblings.
                expandable_layout.bringToFront();
            }
        });
    }

    public void collapse() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expand_content.setVisibility(View.GONE);
                // The line becomes INVISIBLE rather than GONE, so it keeps its space while
                // collapsed, unlike the content.
                expand_line.setVisibility(View.INVISIBLE);
                expand_title_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_icon_blue, 0);

                if (onStateChangeListener != null) {
                    onStateChangeListener.onStateChange(COLLAPSED);
                }
                isexpanded = false;
            }
        });
    }

    public int getState(){
        if(isexpanded){
            return EXPANDED;
        } else{
            return COLLAPSED;
        }
    }

    public interface OnStateChangeListener {
        void onStateChange(@State int state);
    }

    OnStateChangeListener onStateChangeListener;


    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener){
        this.onStateChangeListener = onStateChangeListener;
    }
}
