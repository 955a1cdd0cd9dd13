/*
 * Shows one image with a caption, both taken from fragment arguments, and animates them when the
 * fragment's user-visible hint turns true. The image fades in while moving up; the caption fades
 * in while moving left. When the hint turns false, both views are made invisible and their
 * animations cleared, so the next show plays again from the start. If the hint arrives before
 * onCreateView has run, showAnim polls every 100 ms until the views exist.
 */
package co.weldevia.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.weldevia.R;

public class OneImageFragment extends SupportBaseFragment implements AnimationFragment {

    private static final String IMAGE_ID_KEY = "image";
    private static final String DESC_KEY = "desc";

    private ImageView imageView;
    private TextView descView;

    /**
     * The caption and drawable id are stored in the arguments bundle, which the framework restores
     * when it recreates the fragment.
     */
    public static Fragment newInstance(String desc, int id) {
        OneImageFragment fragment = new OneImageFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_ID_KEY, id);
        args.putString(DESC_KEY, desc);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.one_image_layout, container, false);
        descView = (TextView) rootView.findViewById(R.id.one_image_layout_desc);
        imageView = (ImageView) rootView.findViewById(R.id.one_image_layout_image);

        // Read without a null check, so the fragment must be created through newInstance.
        Bundle args = getArguments();
        int id = args.getInt(IMAGE_ID_KEY);
        String desc = args.getString(DESC_KEY);

        descView.setText(desc);
        imageView.setImageResource(id);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showAnim();
        } else {
            hideItems();
            clearAnimations();
        }
    }

    @Override
    public void showAnim() {
        if(imageView!=null){
            // Each view gets its own set combining the shared fade with a direction-specific
            // translate. Each set also gets a TwoImageFragment listener bound to its view.
            final AnimationSet imageAnimation = new AnimationSet(true);
            final AnimationSet descAnimation = new AnimationSet(true);

            Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_long);
            Animation leftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_left);
            Animation upAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_up);

            descAnimation.addAnimation(fadeAnimation);
            descAnimation.addAnimation(leftAnimation);
            imageAnimation.addAnimation(fadeAnimation);
            imageAnimation.addAnimation(upAnimation);

            imageAnimation.setAnimationListener(new TwoImageFragment.MyAnimationLitener(imageView));
            descAnimation.setAnimationListener(new TwoImageFragment.MyAnimationLitener(descView));

            // Starting is posted to the main looper, so it runs on the UI thread whichever thread
            // called showAnim.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.startAnimation(imageAnimation);
                    descView.startAnimation(descAnimation);
                }
            });
        } else {
            //not yet initiated
            Handler handler = new Handler(Looper.getMainLooper());
            // Retries without a limit until onCreateView has assigned imageView.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAnim();
                }
            },100);
        }

    }

    @Override
    public void clearAnimations() {
        // descView is assigned in the same onCreateView just before imageView, so checking
        // imageView covers both.
        if (imageView != null) {
            imageView.clearAnimation();
            descView.clearAnimation();
        }
    }

    @Override
    public void hideItems() {
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
            descView.setVisibility(View.INVISIBLE);
        }
    }
}
