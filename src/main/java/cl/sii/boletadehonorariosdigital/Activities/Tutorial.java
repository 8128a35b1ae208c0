package cl.sii.boletadehonorariosdigital.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import b.d.a.a.a_2;

import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.tutorial.TutorialSlideFragment;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import java.util.ArrayList;

public class Tutorial extends a_2 {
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
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN.
        getWindow().setFlags(1024, 1024);
    }

    @Override
    public void d0(Bundle state) {
        Bundle extras = getIntent().getExtras();
        // The "fromHelpMenu" extra changes where e0 and Back lead, and it is handed to every
        // slide.
        if (extras != null && extras.getBoolean("fromHelpMenu")) {
            this.fromHelpMenu = true;
        }
        this.separatorView = findViewById(R.id.separatorView);
        this.skipButton = (Button) findViewById(R.id.skipIntroButton);
        this.nextButton = (ImageButton) findViewById(R.id.nextSlideImageButton);
        this.doneButton = (Button) findViewById(R.id.doneSlideButton);
        // 8 is View.GONE, so all four controls start hidden and take no space.
        this.separatorView.setVisibility(8);
        this.skipButton.setVisibility(8);
        this.nextButton.setVisibility(8);
        this.doneButton.setVisibility(8);
        int customColor = Color.parseColor("#002B46");
        // Exactly five slides are built, each with its index. f0 passes the same count, 5, to g0.
        for (int i = 0; i < 5; i++) {
            TutorialSlideFragment addFragment = new TutorialSlideFragment();
            addFragment.setPosition(i);
            addFragment.setTutorial(this);
            addFragment.setBackToApp(this.fromHelpMenu);
            this.slides.add(addFragment);
            X(addFragment, customColor);
        }
        c0();
        b0();
    }

    @Override
    public void e0() {
        ScreenState.setFlag(true);
        Intent i = new Intent(this, AuthActivity.class);
        if (this.fromHelpMenu) {
            i = new Intent(this, MainActivity.class);
        }
        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    @Override
    public void f0() {
        g0(5);
    }

    // Places the controls at the bottom, 40dp high and 60dp above the edge
    public void onFirstSlide(int index) {
        this.controlsLayout = (RelativeLayout) findViewById(R.id.controlsRelativeLayout);
        RelativeLayout.LayoutParams eP = (RelativeLayout.LayoutParams) this.controlsLayout.getLayoutParams();
        this.introPager = (ViewPager) findViewById(R.id.introViewPager);
        RelativeLayout.LayoutParams vPP = (RelativeLayout.LayoutParams) this.introPager.getLayoutParams();
        // Rule 2 is ABOVE. Removing it lets the pager extend under the controls.
        vPP.removeRule(2);
        this.introPager.setLayoutParams(vPP);
        // Rules 17, 0, 1 and 16 are END_OF, LEFT_OF, RIGHT_OF and START_OF; rule 12 is
        // ALIGN_PARENT_BOTTOM.
        eP.removeRule(17);
        eP.removeRule(0);
        eP.removeRule(1);
        eP.removeRule(16);
        eP.addRule(12);
        // Adding 0.5 rounds to the nearest pixel. At density 2.0, 40dp becomes 80px and 60dp
        // becomes 120px.
        int dp40 = (int) ((getResources().getDisplayMetrics().density * 40.0f) + 0.5f);
        eP.height = dp40;
        eP.addRule(12);
        int dp60 = (int) ((getResources().getDisplayMetrics().density * 60.0f) + 0.5f);
        eP.bottomMargin = dp60;
        this.controlsLayout.setLayoutParams(eP);
    }

    // The last slide leaves the tutorial with its own button; the done button offers the same.
    public void onLastSlide() {
        this.doneButton.setVisibility(View.VISIBLE);
    }

    // The slide's button: on slides 0 to 3 it skips to the last slide, or closes the tutorial when
    // opened from the help menu; on the last slide it leaves the tutorial.
    public void onSlideButtonClick() {
        if (this.introPager.getCurrentItem() < this.slides.size() - 1 && !this.fromHelpMenu) {
            f0();
        } else {
            e0();
        }
    }

    @Override
    public void onBackPressed() {
        // From the help menu, Back goes through e0 to MainActivity instead of the default back
        // handling.
        if (this.fromHelpMenu) {
            e0();
        } else {
            super.onBackPressed();
        }
    }
}
