/*
 * Drives the app's entry path under Robolectric: the splash opens the menu, and the menu's entry
 * area opens the tutorial the first time and the sign-in screen afterwards. The tutorial is a
 * ViewPager of five TutorialSlideFragment slides, and showSlide finds the live slide by its title.
 * The slide buttons lead by slide and by origin: without fromHelpMenu they end at AuthActivity,
 * and with it they go back to MainActivity. The last test also checks that a recreated tutorial
 * keeps its origin.
 */
package cl.sii.boletadehonorariosdigital;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.MenuActivity;
import cl.sii.boletadehonorariosdigital.Activities.SplashActivity;
import cl.sii.boletadehonorariosdigital.Activities.Tutorial;
import cl.sii.boletadehonorariosdigital.tutorial.TutorialSlideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static cl.sii.boletadehonorariosdigital.AppTestSupport.click;
import static cl.sii.boletadehonorariosdigital.AppTestSupport.follow;
import static cl.sii.boletadehonorariosdigital.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The launch, the menu's entry area and the tutorial, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndTutorialTest {

    /**
     * The resources of slides 0 to 4, in order; TEXTS and IMAGES share these indexes.
     */
    private static final int[] TITLES = {R.string.tutorialStep1Title, R.string.tutorialStep2Title,
            R.string.tutorialStep3Title, R.string.tutorialStep4Title, R.string.tutorialStep5Title};
    private static final int[] TEXTS = {R.string.tutorialStep1Text, R.string.tutorialStep2Text,
            R.string.tutorialStep3Text, R.string.tutorialStep4Text, R.string.tutorialStep5Text};
    private static final int[] IMAGES = {R.drawable.slide_image1, R.drawable.slide_image2,
            R.drawable.slide_image3, R.drawable.slide_image4, R.drawable.slide_image5};

    @Test
    public void splashOpensMenuWhoseEntryShowsTheTutorialOnlyTheFirstTime() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the menu and finishes itself.
        MenuActivity menu = follow(splash, MenuActivity.class).get();
        assertTrue(splash.isFinishing());

        assertNotNull(((ImageView) menu.findViewById(R.id.image)).getDrawable());
        assertEquals("Versión 1.0", ((TextView) menu.findViewById(R.id.versionText)).getText().toString());
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) menu.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        View entry = menu.findViewById(R.id.clickerContainer);
        // The entry area's height scales with the screen, using integer arithmetic with the
        // multiply first; for example, a screen 1123 px tall gives 241.
        assertEquals(metrics.heightPixels * 241 / 1123, entry.getLayoutParams().height);

        click(entry);
        // The first tap opens the tutorial and keeps the menu open underneath.
        follow(menu, Tutorial.class);
        assertFalse("the menu stays under the tutorial", menu.isFinishing());

        // The tutorial is seen now: the next menu (and the same one) opens the sign-in screen.
        click(entry);
        // The seen state lasts beyond the tutorial itself, so the same menu now goes to sign-in
        // and finishes.
        follow(menu, AuthActivity.class);
        assertTrue(menu.isFinishing());
        // A fresh MenuActivity also skips the tutorial, which shows the state is stored outside
        // any one activity.
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(again.findViewById(R.id.clickerContainer));
        follow(again, AuthActivity.class);
    }

    @Test
    public void tutorialShowsFiveSlidesAndDoneOpensSignIn() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        for (int i = 0; i < 5; i++) {
            View slide = showSlide(tutorial, i);
            assertEquals(tutorial.getString(TEXTS[i]), text(slide, R.id.slideTextInfo));
            BitmapDrawable image = (BitmapDrawable) ((ImageView) slide.findViewById(R.id.slideImage)).getDrawable();
            // Compares the resource id each slide's bitmap was created from, not the pixels.
            assertEquals(IMAGES[i], shadowOf(image).getCreatedFromResId());
            // Slides 0 to 3 offer skipping; only the last one leads into the app.
            assertEquals(i < 4 ? "Saltar" : "Ir a la aplicación", text(slide, R.id.buttonText));
        }
        View done = tutorial.findViewById(R.id.doneSlideButton);
        assertEquals(View.VISIBLE, done.getVisibility());
        click(done);
        follow(tutorial, AuthActivity.class);
        assertTrue(tutorial.isFinishing());
    }

    /**
     * The slide's button from every slide and both origins: from the menu it skips to the last
     * slide on 0-3 and leaves for the sign-in on the last; from the help menu it always returns
     * to the main screen, and so does Back there, while Back from the menu's tutorial just closes.
     */
    @Test
    public void slideButtonLeadsBySlideAndOrigin() {
        for (int i = 0; i < 5; i++) {
            Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
            // A fresh tutorial is built per slide, so every index starts from the menu origin.
            click(showSlide(tutorial, i).findViewById(R.id.button));
            if (i < 4) {
                assertNull(shadowOf(tutorial).getNextStartedActivity());
                assertEquals(4, ((ViewPager) tutorial.findViewById(R.id.introViewPager)).getCurrentItem());
                // On slides 0 to 3 the button only jumps to slide 4; the second tap, on slide 4,
                // starts the sign-in.
                click(showSlide(tutorial, 4).findViewById(R.id.button));
            }
            assertStarted(tutorial, AuthActivity.class);
        }
        Tutorial fromMenu = Robolectric.buildActivity(Tutorial.class).setup().get();
        fromMenu.onBackPressed();
        assertNull(shadowOf(fromMenu).getNextStartedActivity());
        // Back from the menu's tutorial finishes it without starting anything, returning to the
        // menu.
        assertTrue(fromMenu.isFinishing());

        // The extra marks the help-menu origin, which changes both the labels and the target.
        Intent help = new Intent(RuntimeEnvironment.getApplication(), Tutorial.class).putExtra("fromHelpMenu", true);
        for (int i = 0; i < 5; i++) {
            Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, help).setup().get();
            View slide = showSlide(tutorial, i);
            assertEquals(i < 4 ? "Cerrar" : "Volver a la aplicación", text(slide, R.id.buttonText));
            click(slide.findViewById(R.id.button));
            assertStarted(tutorial, MainActivity.class);
        }
        // Rebuilt by the system (after a rotation, say), the slides keep their place and origin.
        Tutorial rebuilt = Robolectric.buildActivity(Tutorial.class, help).setup().recreate().get();
        // After recreate, slide 1 still shows the help-menu label and still returns to
        // MainActivity, so the origin survived.
        View slide = showSlide(rebuilt, 1);
        assertEquals("Cerrar", text(slide, R.id.buttonText));
        click(slide.findViewById(R.id.button));
        assertStarted(rebuilt, MainActivity.class);
        Tutorial back = Robolectric.buildActivity(Tutorial.class, help).setup().get();
        back.onBackPressed();
        // Back from the help-menu tutorial starts MainActivity instead of only closing.
        assertStarted(back, MainActivity.class);
        Tutorial done = Robolectric.buildActivity(Tutorial.class, help).setup().get();
        // The done button becomes usable on the last slide, so the pager is moved there first.
        showSlide(done, 4);
        click(done.findViewById(R.id.doneSlideButton));
        assertStarted(done, MainActivity.class);
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Every forward move must also finish the tutorial, so it does not stay on the back stack.
        assertTrue(from.isFinishing());
    }

    /** Moves the pager to the slide and returns the view of the slide whose title is that one. */
    private static View showSlide(Tutorial tutorial, int index) {
        ((ViewPager) tutorial.findViewById(R.id.introViewPager)).setCurrentItem(index);
        // Idling lets the pager create and attach the slide fragments.
        shadowOf(Looper.getMainLooper()).idle();
        String title = tutorial.getString(TITLES[index]);
        // The pager keeps neighbouring slides alive too, so the slide is matched by its title
        // rather than by position.
        for (Fragment f : tutorial.getSupportFragmentManager().getFragments()) {
            if (f instanceof TutorialSlideFragment && f.getView() != null
                    && title.equals(text(f.getView(), R.id.slideTextTitle))) {
                return f.getView();
            }
        }
        fail("no slide titled " + title);
        // Unreachable after fail, which throws; it is only there for the compiler.
        return null;
    }
}
