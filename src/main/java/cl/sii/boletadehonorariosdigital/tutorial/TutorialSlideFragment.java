/*
 * Shows one of five tutorial slides, chosen by position, in a view inflated from
 * fragment_custom_slide. The host Tutorial must call setPosition, setTutorial and optionally
 * setBackToApp before the view is first created. onCreateView builds the title and text lists from
 * string resources, then picks the slide's text, button label and image. It notifies the Tutorial
 * on the first and last slides, and button clicks go to tutorial.onSlideButtonClick. Position and
 * backToApp survive recreation through the saved state.
 */
package cl.sii.boletadehonorariosdigital.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.Tutorial;
import cl.sii.boletadehonorariosdigital.R;

import java.util.ArrayList;

public class TutorialSlideFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout buttonLayout;
    private Tutorial tutorial;
    private Context context;
    private int position;
    private TextView titleView;
    private TextView infoView;
    private View rootView;
    private TextView buttonTextView;
    private ImageView imageView;

    /**
     * Selects which pair of button labels onCreateView uses; defaults to false.
     */
    private boolean backToApp;

    /**
     * Filled in onCreateView, so every view creation appends five more entries. Indexing by
     * position still reads the first five, which hold the same strings.
     */
    private ArrayList<String> titles;
    private ArrayList<String> texts;

    public TutorialSlideFragment() {

        titles = new ArrayList<>();
        texts  = new ArrayList<>();
        backToApp = false;
    }

    // este método establece el texto del botón: "Cerrar" / "Volver a la aplicación" si es true,
    // "Saltar" / "Ir a la aplicación" si es false.
    public void setBackToApp(boolean backToApp) {
        this.backToApp = backToApp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A slide that the system recreated (after a rotation, say) takes its position and origin
        // back from its saved state, and its tutorial from the activity that now holds it.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            backToApp = savedInstanceState.getBoolean("backToApp");
            tutorial = (Tutorial) getActivity();
        }
        inflater.inflate(R.layout.fragment_custom_slide, container, false);

        // Index i holds the strings for slide i + 1, so position maps straight onto these lists.
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0: titles.add(getString(R.string.tutorialStep1Title));
                        texts.add( getString(R.string.tutorialStep1Text)); break;
                case 1: titles.add(getString(R.string.tutorialStep2Title));
                        texts.add( getString(R.string.tutorialStep2Text)); break;
                case 2: titles.add(getString(R.string.tutorialStep3Title));
                        texts.add( getString(R.string.tutorialStep3Text)); break;
                case 3: titles.add(getString(R.string.tutorialStep4Title));
                        texts.add( getString(R.string.tutorialStep4Text)); break;
                case 4: titles.add(getString(R.string.tutorialStep5Title));
                        texts.add( getString(R.string.tutorialStep5Text)); break;
            }
        }

        rootView = inflater.inflate(R.layout.fragment_custom_slide, container, false);
        buttonLayout = (RelativeLayout) rootView.findViewById(R.id.button);
        buttonLayout.setOnClickListener(this);
        titleView  = (TextView) rootView.findViewById(R.id.slideTextTitle);
        infoView   = (TextView) rootView.findViewById(R.id.slideTextInfo);
        buttonTextView = (TextView) rootView.findViewById(R.id.buttonText);

        imageView  = (ImageView) rootView.findViewById(R.id.slideImage);

        // position must be 0 to 4, or get throws IndexOutOfBoundsException.
        titleView.setText(titles.get(position));
        infoView.setText(texts.get(position));

        // Relies on a non-null container, which the view is inflated into.
        context = container.getContext();

        // texto del botón según la posición y el origen del tutorial
        String button;
        if (backToApp) {
            // Only slide 4 gets the go-to-app label. For example, position 4 with backToApp true
            // gives "Volver a la aplicación", and position 2 with false gives "Saltar".
            button = (position > 3) ? "Volver a la aplicación" : "Cerrar";
        } else button = (position > 3) ? "Ir a la aplicación" : "Saltar";

        buttonTextView.setText(button);

        // imagen de cada diapositiva
        switch (position) {
            case 0:
                // Slide 0 passes its info view id to the Tutorial, and slide 4 calls onLastSlide
                // after setting its image. Slides 1 to 3 make no callback, so tutorial must be set
                // before the view of slide 0 or 4 is built.
                tutorial.onFirstSlide(R.id.slideTextInfo);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.slide_image1));
                break;

            case 1:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.slide_image2));
                break;

            case 2:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.slide_image3));
                break;

            case 3:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.slide_image4));
                break;

            case 4:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.slide_image5));
                tutorial.onLastSlide();
                break;
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back at the top of onCreateView. The Tutorial itself is not saved because it is
        // recovered from getActivity.
        outState.putInt("position", position);
        outState.putBoolean("backToApp", backToApp);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTutorial(Tutorial tutorial) {
        this.tutorial = tutorial;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button layout is the only view given this listener, and the id check keeps other
        // views from triggering the callback.
        if (id == R.id.button)
            tutorial.onSlideButtonClick();
    }
}
