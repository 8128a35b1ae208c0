// Stand-in for the slide-intro library's base activity; written from its caller Tutorial. Shows
// the added slides in a ViewPager with skip/next/done controls.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private View skipButton;
    private View nextButton;
    private View doneButton;
    private boolean progressHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_layout);
        pager = findViewById(R.id.introViewPager);
        skipButton = findViewById(R.id.skipIntroButton);
        nextButton = findViewById(R.id.nextSlideImageButton);
        doneButton = findViewById(R.id.doneSlideButton);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                paintSlides();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });

        skipButton.setOnClickListener(v -> onSkipPressed());
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton.setOnClickListener(v -> onDonePressed());

        init(savedInstanceState);
        updateControls();
    }

    /** Set-up hook, run at the end of onCreate: add the slides here with addSlide. */
    public void init(Bundle savedInstanceState) {
    }

    /** Done was pressed. */
    public void onDonePressed() {
        // Finishes the activity; in the library onDonePressed is abstract and the subclass decides
        // what Done does.
        finish();
    }

    /** Skip was pressed: goes to the last slide. */
    public void onSkipPressed() {
        // Goes to the last slide; in the library onSkipPressed is abstract and left to the
        // subclass.
        showSlide(slides.size() - 1);
    }

    /** Adds a slide with the given background colour. */
    public void addSlide(Fragment slide, int color) {
        slides.add(slide);
        colors.add(color);
        adapter.notifyDataSetChanged();
        updateControls();
    }

    /** Hides the skip button (for good: the subclass may show it again itself). */
    public void hideSkipButton() {
        skipButton.setVisibility(View.GONE);
    }

    /** Hides the next and done buttons and stops switching them per slide. */
    public void hideProgressButtons() {
        progressHidden = true;
        nextButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    /** Shows the slide at index (past the end means the last slide). */
    public void showSlide(int index) {
        pager.setCurrentItem(index);
    }

    private void updateControls() {
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        if (!progressHidden) {
            nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
            doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        }
        if (!slides.isEmpty()) {
            pager.setBackgroundColor(colors.get(Math.min(pager.getCurrentItem(), slides.size() - 1)));
        }
    }

    private void paintSlides() {
        for (int i = 0; i < slides.size(); i++) {
            View view = slides.get(i).getView();
            if (view != null) {
                view.setBackgroundColor(colors.get(i));
            }
        }
    }
}
