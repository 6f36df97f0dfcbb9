/*
 * Robolectric tests for the password-change screen. submit fills the old and new password fields
 * of a freshly set-up activity and clicks the confirm view, and each test then reads the latest
 * toast and whether the activity is finishing. A valid pair shows the success toast and closes the
 * screen. Each rejected pair shows the message of the check that stopped it and leaves the screen
 * open.
 */
package com.ixbevan.star.wars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbevan.star.chat.token.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PswChangeActTest {
    PswChangeAct act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(PswChangeAct.class).setup().get();
    }

    void submit(String oldPsw, String newPsw) {
        act.binding.etOldPsw.setText(oldPsw);
        act.binding.etNewPsw.setText(newPsw);
        act.binding.tvSure.performClick();
    }

    @Test
    public void changePasswordShowsSuccessAndCloses() {
        assertEquals(act.getString(R.string.psw_change), act.getTitle().toString());
        submit("secret1", "secret2");
        assertEquals(act.getString(R.string.psw_change_success), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }

    @Test
    public void eachCheckStopsTheChange() {
        // Each row is old password, new password and the expected toast. A lone space counts as an
        // empty old password, five characters fail the length check, and " secret1 " is rejected
        // as equal to "secret1", so surrounding spaces are ignored when the passwords are
        // compared.
        String[][] cases = {
                {" ", "secret2", act.getString(R.string.used_psw_can_not_null)},
                {"12345", "secret2", act.getString(R.string.psw_length_is_not_right)},
                {"secret1", "", act.getString(R.string.new_psw_can_not_null)},
                {"secret1", "12345", act.getString(R.string.psw_length_is_not_right)},
                {"secret1", " secret1 ", act.getString(R.string.used_new_psw_can_not_same)},
        };
        // All cases reuse one activity, which works only because no rejected submit finishes it.
        for (String[] c : cases) {
            submit(c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(act.isFinishing());
        }
    }
}
