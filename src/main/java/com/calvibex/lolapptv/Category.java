/*
 * Shows a set of category buttons plus settings and search buttons, and reports each click to the
 * hosting activity through CategoryCallback. The activity becomes the listener in onAttach and is
 * released in onDetach. onCreateView inflates the layout, then initButtons looks up every button
 * and wires its click and focus listeners. Clicks go through categoryPressed, which maps the view
 * id to a short URL key and a display name, while focus changes animate the button and swap its
 * background to the accent color. setVisibility18plus shows or hides the last category button and
 * rewires D-pad focus around it, so it only works once the view exists.
 */
package com.calvibex.lolapptv;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Fragment whose only output is CategoryCallback calls; it keeps no selection state of its own.
 */
public class Category extends Fragment {

    ImageButton settingsButton;
    Button category10;
    Button category11;
    ImageButton serchButton;
    View fragmentView;
    boolean visibility18plus;
    boolean serchIn18plus;
    /**
     * Null before onAttach and after onDetach; only categoryPressed tests it for null before
     * calling it.
     */
    CategoryCallback mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // CategoryCallback, so every host must implement it.
        mListener = (CategoryCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity; categoryPressed sees this null and then plays its
        // animation without notifying anyone.
        this.mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.activity_category_new, container, false);
        visibility18plus = true;
        serchIn18plus = true;
        // Must run after fragmentView is assigned, since initButtons searches that view for every
        // button.
        initButtons();
        return fragmentView;
    }

    public interface CategoryCallback {
        /**
         * ctg is a short category key or "search", and ctgName is the text to show; both are null
         * when the settings button is clicked.
         */
        void onCategoryClick(String ctg, String ctgName);
    }


    /**
     * Needs initButtons to have run, because category10, category11 and settingsButton are used
     * without null checks. When shown, ctg11 sits between ctg10 and the settings button in the
     * down/up focus chain; when hidden, down from ctg10 wraps to ctg1 and up from settings goes to
     * ctg10, so focus never lands on the gone view.
     */
    public void setVisibility18plus(boolean visible) {
        if(visible) {
            category11.setVisibility(View.VISIBLE);
            category10.setNextFocusDownId(R.id.ctg11);
            settingsButton.setNextFocusUpId(R.id.ctg11);
        } else {
            category11.setVisibility(View.GONE);
            category10.setNextFocusDownId(R.id.ctg1);
            settingsButton.setNextFocusUpId(R.id.ctg10);
        }
    }


    /**
     * Only stores the flag; onCreateView resets it to true, so a value set before the view is
     * created is overwritten.
     */
    public void setSerchIn18plus(boolean serchIn18plus) {
        this.serchIn18plus = serchIn18plus;
    }

    private void initButtons() {
        settingsButton = (ImageButton) fragmentView.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener tells the settings click apart from category clicks only by the
                // null key.
                mListener.onCategoryClick(null, null);
            }
        });
        // The hasFocus argument is ignored here; the animation callbacks re-read the button's
        // focus when they fire.
        settingsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                settingButtonFocusChanged();
            }
        });

        serchButton = (ImageButton) fragmentView.findViewById(R.id.serchButton);
        serchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is the literal "search", while the display name comes from string
                // resources and so follows the device locale.
                mListener.onCategoryClick("search", getString(R.string.ctgSearch));
            }
        });
        serchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                serchButtonFocusChanged();
            }
        });

        final Button category1 = (Button) fragmentView.findViewById(R.id.ctg1);
        category1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v,hasFocus);
            }
        });

        final Button category2 = (Button) fragmentView.findViewById(R.id.ctg2);
        category2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v,hasFocus);
            }
        });

        final Button category3 = (Button) fragmentView.findViewById(R.id.ctg3);
        category3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v,hasFocus);
            }
        });

        final Button category4 = (Button) fragmentView.findViewById(R.id.ctg4);
        category4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v,hasFocus);
            }
        });

        final Button category5 = (Button) fragmentView.findViewById(R.id.ctg5);
        category5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v,hasFocus);
            }
        });

        final Button category6 = (Button) fragmentView.findViewById(R.id.ctg6);
        category6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v,hasFocus);
            }
        });

        final Button category7 = (Button) fragmentView.findViewById(R.id.ctg7);
        category7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v, hasFocus);
            }
        });

        final Button category8 = (Button) fragmentView.findViewById(R.id.ctg8);
        category8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category8.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v, hasFocus);
            }
        });

        final Button category9 = (Button) fragmentView.findViewById(R.id.ctg9);
        category9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v, hasFocus);
            }
        });

        // Kept in a field, unlike categories 1 to 9, because setVisibility18plus changes its
        // next-down focus target.
        category10 = (Button) fragmentView.findViewById(R.id.ctg10);
        category10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v, hasFocus);
            }
        });

        // Kept in a field because setVisibility18plus toggles its visibility.
        category11 = (Button) fragmentView.findViewById(R.id.ctg11);
        category11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed(v);
            }
        });
        category11.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusChanged(v, hasFocus);
            }
        });
    }


    /**
     * Runs on both focus gain and loss and spins the settings icon each time. The background is
     * decided by the focus the button has when the animation starts and ends, not when this method
     * is called, so a quick focus move during the spin still leaves the correct highlight.
     */
    private void settingButtonFocusChanged() {
        Animation animation = AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.rotate_360);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // On focus loss the highlight is removed as the spin begins.
                if(!settingsButton.hasFocus()) settingsButton.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On focus gain the accent color appears only after the spin finishes, and only if
                // the button still has focus then.
                if(settingsButton.hasFocus())
                    settingsButton.setBackgroundColor(getResources().getColor(R.color.colorAccentCategory));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The listener is attached before starting, so onAnimationStart is not missed.
        settingsButton.startAnimation(animation);
    }


    /**
     * Same scheme as settingButtonFocusChanged, applied to the search button.
     */
    private void serchButtonFocusChanged() {
        Animation animation = AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.rotate_360);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(!serchButton.hasFocus()) serchButton.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(serchButton.hasFocus())
                    serchButton.setBackgroundColor(getResources().getColor(R.color.colorAccentCategory));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        serchButton.startAnimation(animation);
    }


    /**
     * Shared by all eleven category buttons. Unlike the settings and search buttons, the
     * background changes at once rather than waiting for the animation.
     */
    private void focusChanged(View v, boolean hasFocus) {
        if(hasFocus){
            // Rotates around the horizontal axis from 0 to 360 degrees, so the button flips once
            // and ends at its original angle.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, View.ROTATION_X, 0, 360);
            // 400 ms for the full turn.
            objectAnimator.setDuration(400);
            objectAnimator.start();
            v.setBackgroundColor(getResources().getColor(R.color.colorAccentCategory));
        } else {
            // Focus loss only clears the background; no animation runs.
            v.setBackgroundColor(Color.TRANSPARENT);
        }
    }



    /**
     * Plays the click animation, then reports the pressed category. The view id selects a fixed
     * pair of key and display name.
     */
    private void categoryPressed(View v) {
        // Starts before the listener check, so the press is animated even when no listener is
        // attached.
        v.startAnimation(AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.category_click));
        String nameCategory;
        String shortUrlCategory;
        if(mListener != null) {
            // For example, a click on ctg3 calls onCategoryClick("kino-serialy", "КИНО, СЕРИАЛЫ").
            // An id that matches no case sends nothing.
            switch (v.getId()) {
                case R.id.ctg1:
                    shortUrlCategory = "razvlekatelnie";
                    nameCategory = "РАЗВЛЕКАТЕЛЬНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg2:
                    shortUrlCategory = "poznavatelnye";
                    nameCategory = "ПОЗНАВАТЕЛЬНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg3:
                    shortUrlCategory = "kino-serialy";
                    nameCategory = "КИНО, СЕРИАЛЫ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg4:
                    shortUrlCategory = "obshchestvennye";
                    nameCategory = "ОБЩЕСТВЕННЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg5:
                    shortUrlCategory = "muzykalnye";
                    nameCategory = "МУЗЫКАЛЬНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg6:
                    shortUrlCategory = "sportivnye";
                    nameCategory = "СПОРТИВНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg7:
                    shortUrlCategory = "novostnye";
                    nameCategory = "НОВОСТНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg8:
                    shortUrlCategory = "detskie";
                    nameCategory = "ДЕТСКИЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg9:
                    shortUrlCategory = "regionalnye";
                    nameCategory = "РЕГИОНАЛЬНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg10:
                    shortUrlCategory = "religioznye";
                    nameCategory = "РЕЛИГИОЗНЫЕ";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
                case R.id.ctg11:
                    // The last category passes "18" as its key and "18+" as its name;
                    // setVisibility18plus controls whether this button can be reached at all.
                    shortUrlCategory = "18";
                    nameCategory = "18+";
                    mListener.onCategoryClick(shortUrlCategory, nameCategory);
                    break;
            }
        }
    }
}
