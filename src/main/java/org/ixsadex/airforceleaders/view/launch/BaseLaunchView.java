/*
 * Fragment that inflates the launch layout, clears its image and, when created with
 * fadeInOnCreation set, calls fadeIn from onCreateView. fadeIn reads the image field that
 * onCreateView assigns, so it can only run after the view exists. It makes the image opaque and
 * visible, makes playButton transparent when one is set, and replaces any earlier AnimatorSet
 * after cancelling it. The new set's listener hides the image when that set ends.
 */
package org.ixsadex.airforceleaders.view.launch;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.ixsadex.airforceleaders.R;

public class BaseLaunchView extends Fragment {
    View
            rootView;
    private LayoutInflater inflater = null;

    int baseLayoutId = 0;
    boolean fadeInOnCreation = false;

    ImageView
            image = null,
            playButton = null;

    AnimatorSet animSet = null;

    public BaseLaunchView() {

    }

    /**
     * Stores both values in fields of a new fragment rather than in its arguments, so an instance
     * rebuilt by the system through the empty constructor has 0 and false.
     */
    public static BaseLaunchView instance(int baseLayoutId_, boolean fadeInOnCreation_) {
        BaseLaunchView f = new BaseLaunchView();
        f.baseLayoutId = baseLayoutId_;
        f.fadeInOnCreation = fadeInOnCreation_;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.launch_base_view, container, false);

        image = (ImageView) rootView.findViewById(R.id.image);
        // Resource id 0 clears any drawable the layout gave the image.
        image.setImageResource(0);

        if (fadeInOnCreation) {
            fadeIn();
        }

        return rootView;
    }

    public BaseLaunchView fadeIn() {
        // Only one set is tracked; the earlier one is cancelled before the field is overwritten.
        if (animSet != null) {
            animSet.cancel();
        }
        image.setAlpha(1.0f);
        image.setVisibility(View.VISIBLE);

        if (playButton != null) {
            // playButton is null unless assigned elsewhere; when it is set, it becomes fully
            // transparent here.
            playButton.setAlpha(0.0f);
        }

        animSet = new AnimatorSet();

        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                image.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Returns this so that calls can be chained.
        return this;
    }
}
