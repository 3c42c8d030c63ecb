/*
 * Plays a timed splash animation and then hands control to StackRootActivity. onCreate loads the
 * animations, gives them start offsets built from firstDelayMs and secondDelayMs, and posts a
 * delayed logo cross-fade; onResume then starts the animations on the logo, the background and
 * each view in animatedViews. When fadeOutAnimation ends, fadeOutListener restores view visibility
 * and calls launchStackRoot. launchStackRoot copies any launch URI's query parameters into url_*
 * extras and finishes this activity.
 */
package com.norsalio.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.norsalio.mobile.R;

import java.util.ArrayList;

public class SplashActivity extends BaseSessionActivity {

    // constants
    private final int firstDelayMs = 500;
    /**
     * The exit phase starts at this offset: slide-up, fade-out, the background slide, each
     * staggered Down move and the posted cross-fade all use it, so changing it shifts the whole
     * outro together.
     */
    private final int secondDelayMs = 2250;
    /**
     * Each animated view moves (i + 1) times this step; for example view 0 moves 30 px and view 2
     * moves 90 px.
     */
    private final int staggerStepPx = 30;

    // views
    private ImageView bgImageView;
    private ImageView logoImageView;
    private ArrayList<ImageView> animatedViews;

    // animations
    private Animation translateFadeAnimation;
    private Animation fadeInAnimation;
    private Animation slideUpAnimation;
    private Animation fadeOutAnimation;
    private Animation slideAnimation;

    // drawables
    private TransitionDrawable logoTransition;

    // transition listener
    private Animation.AnimationListener translateAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Swaps in the TransitionDrawable once the logo's translate-fade begins (500 ms after
            // start), so the cross-fade posted in onCreate runs on the drawable that is on screen.
            logoImageView.setImageDrawable(logoTransition);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The end of the fade-out is the only point that starts the next activity; the shown
            // code sets no fixed timer for the handoff.
            logoImageView.setVisibility(View.VISIBLE);
            bgImageView.setVisibility(View.VISIBLE);
            for (int i = 0; i < animatedViews.size(); i++) {
                animatedViews.get(i).setVisibility(View.INVISIBLE);
            }

            // load next activity
            launchStackRoot();
        }
    };

    /**
     * Package in an intent and launch the stack root controller
     */
    private void launchStackRoot() {
        final Intent stackRootIntent = new Intent(this, StackRootActivity.class);
        final Uri data = getIntent().getData();

        // Data is present only when the app was opened through a URI. For example,
        // "?amount=500&currency=EUR" gives url_amount "500" and url_currency "EUR", and
        // getQueryParameter yields null for the other keys.
        if (data != null) {
            stackRootIntent.putExtra("url_scheme_flow", true);
            stackRootIntent.putExtra("url_amount", data.getQueryParameter("amount"));
            stackRootIntent.putExtra("url_currency", data.getQueryParameter("currency"));
            stackRootIntent.putExtra("url_callback", data.getQueryParameter("callback"));
            stackRootIntent.putExtra("url_invoice", data.getQueryParameter("invoice"));
            stackRootIntent.putExtra("url_email", data.getQueryParameter("email"));
        }
        startActivity(stackRootIntent);

        finish(); // keeps the activity out of the backstack
    }

    /**
     * Starts staggered animations for the animated views
     */
    private void startStaggeredAnimations() {
        for (int i = 0; i < animatedViews.size(); i++) {

            // stagger animations
            int finalTranslation = (i + 1) * staggerStepPx;

            // create translate animations
            final TranslateAnimation UpAnimation = new TranslateAnimation(0, 0, -2 * finalTranslation, -finalTranslation);
            // The Up move slides from -2t to -t. It starts at 500 ms and lasts as long as fadeIn's
            // offset plus its duration. With fadeIn offset at 1250 ms, that is 1250 ms plus the
            // XML duration.
            UpAnimation.setStartOffset(firstDelayMs);
            final long UpDuration = fadeInAnimation.getStartOffset() + fadeInAnimation.getDuration();
            UpAnimation.setDuration(UpDuration);

            final TranslateAnimation DownAnimation = new TranslateAnimation(0, 0, 0, finalTranslation);
            // Down starts at the same time as the shared fade-out and lasts as long, so each view
            // drops by its step while it fades.
            DownAnimation.setStartOffset(secondDelayMs);
            DownAnimation.setDuration(fadeOutAnimation.getDuration());
            // combine animations
            final AnimationSet animations = new AnimationSet(true);
            // The set was built with true, so this decelerate interpolator replaces the
            // interpolators of all three children.
            animations.setInterpolator(new DecelerateInterpolator());
            animations.addAnimation(UpAnimation);
            animations.addAnimation(DownAnimation);
            // This is the same fadeOutAnimation instance, with its 2250 ms offset and
            // fadeOutListener already set in onCreate.
            animations.addAnimation(fadeOutAnimation);


            // go!
            animatedViews.get(i).startAnimation(animations);
        }
    }

    /**
     * Associates view and starts logo animations
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // instantiate objects
        animatedViews = new ArrayList<ImageView>();

        // associate views
        bgImageView = (ImageView) findViewById(R.id.bg_image_view);
        logoImageView = (ImageView) findViewById(R.id.logo_image_view);

        // load animations
        translateFadeAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_translate_fade);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.login_fade_in);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_translate_up);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_fade_out);
        // The background slides 120 px down over the fade-out's duration once its offset is set
        // below.
        slideAnimation = new TranslateAnimation(0, 0, 0, 120);
        slideAnimation.setDuration(fadeOutAnimation.getDuration());

        // set offset animations
        translateFadeAnimation.setStartOffset(firstDelayMs);
        // The background fade-in starts 750 ms after the translate-fade, at 1250 ms.
        fadeInAnimation.setStartOffset(firstDelayMs + 750);
        slideUpAnimation.setStartOffset(secondDelayMs);
        fadeOutAnimation.setStartOffset(secondDelayMs);
        slideAnimation.setStartOffset(secondDelayMs);

        // set listener
        translateFadeAnimation.setAnimationListener(translateAnimationListener);
        fadeOutAnimation.setAnimationListener(fadeOutListener);

        // drawables
        logoTransition = (TransitionDrawable) getResources().getDrawable(R.drawable.logo_transition_light);

        // cross-fade the logo at the end
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                logoTransition.setCrossFadeEnabled(true);
                // crossFadeEnabled fades the first layer out while the second fades in. The
                // duration matches fadeOut, so the logo change ends together with the fade-out
                // that begins at the same 2250 ms.
                logoTransition.startTransition((int) fadeOutAnimation.getDuration());
            }
        }, secondDelayMs);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Animations start here rather than in onCreate, so every offset counts from when the
        // activity resumes.
        startStaggeredAnimations();

        // launch base logo animations
        final AnimationSet logoAnimationSet = new AnimationSet(false);
        logoAnimationSet.addAnimation(translateFadeAnimation);
        logoAnimationSet.addAnimation(slideUpAnimation);
        logoImageView.startAnimation(logoAnimationSet);

        // The background runs the translate-fade, fade-in, fade-out and 120 px slide together. The
        // fade-out here also fires fadeOutListener.
        final AnimationSet bgAnimationSet = new AnimationSet(false);
        bgAnimationSet.addAnimation(translateFadeAnimation);
        bgAnimationSet.addAnimation(fadeInAnimation);
        bgAnimationSet.addAnimation(fadeOutAnimation);
        bgAnimationSet.addAnimation(slideAnimation);
        bgImageView.startAnimation(bgAnimationSet);

    }
}
