/*
 * Checks TelviliaUi's colour blending, swatch wrap-around and text fitting against the client's
 * six-pixel font, and checks that a flat button toggles, updates its narration and refuses presses
 * when inactive.
 */
package com.telvilia.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TelviliaUiTest {
    @Test void helpersBlendFitAndWrapAround() {
        assertEquals(0xFF808080, TelviliaUi.mix(0xFF000000, 0xFFFFFFFF, 0.5f));
        // A factor of 2 still gives white, so factors past 1 stop at the end colour.
        assertEquals(0xFFFFFFFF, TelviliaUi.mix(0xFF000000, 0xFFFFFFFF, 2f));
        assertEquals(TelviliaUi.swatch(-1), TelviliaUi.swatch(11));
        class_327 font = class_310.method_1551().field_1772;
        assertEquals("abc", TelviliaUi.fit(font, "abc", 100));
        // The label's 12 characters take 72 pixels, which is past 40, so the label is cut and ends
        // in an ellipsis.
        String fitted = TelviliaUi.fit(font, "a long label", 40);
        assertTrue(fitted.endsWith("…") && font.method_1727(fitted) <= 40, fitted);
    }

    @Test void flatButtonPressesAndNarratesItsState() {
        boolean[] on = {true};
        TelviliaUi.FlatButton button = TelviliaUi.button(class_2561.method_43470("Biome"), pressed -> on[0] = !on[0])
                .subtitle(class_2561.method_43470("Plains")).selected(() -> on[0]).build();
        assertEquals("Biome. Plains. Selected", button.method_25360().getString());
        assertTrue(button.method_25402(10, 10, 0));
        assertEquals("Biome. Plains", button.method_25360().getString());
        // Once field_22763 is cleared, the button refuses the press, and on stays false from the
        // first press.
        button.field_22763 = false;
        assertFalse(button.method_25402(10, 10, 0));
        assertFalse(on[0]);
    }
}
