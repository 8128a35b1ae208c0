package cl.sii.boletadehonorariosdigital.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.tutorial.TutorialSlideFragment;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import com.github.paolorotolo.appintro.AppIntro;

import java.util.ArrayList;

public class Tutorial extends AppIntro {
    private Button doneButton;
    private boolean fromHelpMenu = false;
    private ViewPager introPager;
    private ImageButton nextButton;
    private RelativeLayout controlsLayout;
    private View separatorView;
    private Button skipButton;
    ArrayList<TutorialSlideFragment> slides = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void init(Bundle state) {
        Bundle extras = getIntent().getExtras();
        // The "fromHelpMenu" extra changes where onDonePressed and Back lead, and it is handed to
        // every slide.
        if (extras != null && extras.getBoolean("fromHelpMenu")) {
            this.fromHelpMenu = true;
        }
        this.separatorView = findViewById(R.id.separatorView);
        this.skipButton = (Button) findViewById(R.id.skipIntroButton);
        this.nextButton = (ImageButton) findViewById(R.id.nextSlideImageButton);
        this.doneButton = (Button) findViewById(R.id.doneSlideButton);
        // All four controls start hidden and take no space.
        this.separatorView.setVisibility(View.GONE);
        this.skipButton.setVisibility(View.GONE);
        this.nextButton.setVisibility(View.GONE);
        this.doneButton.setVisibility(View.GONE);
        int customColor = Color.parseColor("#002B46");
        // Exactly five slides are built, each with its index. onSkipPressed passes the same count,
        // 5, to showSlide.
        for (int i = 0; i < 5; i++) {
            TutorialSlideFragment slide = new TutorialSlideFragment();
            slide.setPosition(i);
            slide.setTutorial(this);
            slide.setBackToApp(this.fromHelpMenu);
            this.slides.add(slide);
            addSlide(slide, customColor);
        }
        hideSkipButton();
        hideProgressButtons();
    }

    @Override
    public void onDonePressed() {
        ScreenState.setCheckSessionOnResume(true);
        Intent i = new Intent(this, AuthActivity.class);
        if (this.fromHelpMenu) {
            i = new Intent(this, MainActivity.class);
        }
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    @Override
    public void onSkipPressed() {
        showSlide(5);
    }

    // Places the controls at the bottom, 40dp high and 60dp above the edge
    public void onFirstSlide(int index) {
        this.controlsLayout = (RelativeLayout) findViewById(R.id.controlsRelativeLayout);
        RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) this.controlsLayout.getLayoutParams();
        this.introPager = (ViewPager) findViewById(R.id.introViewPager);
        RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) this.introPager.getLayoutParams();
        // Removing ABOVE lets the pager extend under the controls.
        pagerParams.removeRule(RelativeLayout.ABOVE);
        this.introPager.setLayoutParams(pagerParams);
        controlsParams.removeRule(RelativeLayout.END_OF);
        controlsParams.removeRule(RelativeLayout.LEFT_OF);
        controlsParams.removeRule(RelativeLayout.RIGHT_OF);
        controlsParams.removeRule(RelativeLayout.START_OF);
        controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Adding 0.5 rounds to the nearest pixel. At density 2.0, 40dp becomes 80px and 60dp
        // becomes 120px.
        int dp40 = (int) ((getResources().getDisplayMetrics().density * 40.0f) + 0.5f);
        controlsParams.height = dp40;
        controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int dp60 = (int) ((getResources().getDisplayMetrics().density * 60.0f) + 0.5f);
        controlsParams.bottomMargin = dp60;
        this.controlsLayout.setLayoutParams(controlsParams);
    }

    // The last slide leaves the tutorial with its own button; the done button offers the same.
    public void onLastSlide() {
        this.doneButton.setVisibility(View.VISIBLE);
    }

    // The slide's button: on slides 0 to 3 it skips to the last slide, or closes the tutorial when
    // opened from the help menu; on the last slide it leaves the tutorial.
    public void onSlideButtonClick() {
        if (this.introPager.getCurrentItem() < this.slides.size() - 1 && !this.fromHelpMenu) {
            onSkipPressed();
        } else {
            onDonePressed();
        }
    }

    @Override
    public void onBackPressed() {
        // From the help menu, Back goes through onDonePressed to MainActivity instead of the default
        // back handling.
        if (this.fromHelpMenu) {
            onDonePressed();
        } else {
            super.onBackPressed();
        }
    }
}
