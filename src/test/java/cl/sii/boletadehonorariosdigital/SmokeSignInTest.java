package cl.sii.boletadehonorariosdigital;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeSignInTest extends AppTestSupport {
    @Test
    public void signsIn() {
        MainActivity main = signIn("111111111", "clave123");
        assertNotNull(main);
    }
}
