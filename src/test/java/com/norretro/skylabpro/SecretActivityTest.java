/*
 * Checks the consent gate that SecretActivity shows on first launch. A first launch shows a dialog
 * whose policy link swaps which of two text blocks is visible. Cancel finishes the screen without
 * recording anything, while agree records the choice through SPUtils and starts MainActivity. Once
 * the flag says the app was entered before, the dialog is skipped and the launch extras are
 * forwarded. Each test starts from TestSupport.freshApp().
 */
package com.norretro.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.norretro.TestSupport;
import com.norretro.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecretActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The first two tests depend on SPUtils reporting a first launch at this point.
        app = TestSupport.freshApp();
    }

    @Test
    public void firstLaunchShowsThePolicyAndCancelCloses() {
        SecretActivity activity = Robolectric.buildActivity(SecretActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Takes only the first clickable span; the next assertion checks that it covers exactly
        // the bracketed policy title.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // The span's handler is invoked directly instead of tapping the text; it should hide tv_1
        // and show tv_2.
        link.onClick(content);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_1).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_2).getVisibility());

        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancelling leaves the first-launch flag set, so the next launch shows the dialog again.
        assertTrue(SPUtils.isFirstEnterApp(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeRecordsItAndOpensTheMainScreen() {
        SecretActivity activity = Robolectric.buildActivity(SecretActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        // Agreeing clears the flag, which is what makes the third test's path, with no dialog,
        // apply next time.
        assertTrue(!SPUtils.isFirstEnterApp(app));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreenWithItsExtras() {
        // With the flag already false, setup must neither show nor even create a dialog, as the
        // null from getLatestDialog confirms.
        SPUtils.saveFirstEnterApp(app, false);
        Intent launch = new Intent(app, SecretActivity.class).putExtra("token", "t-1").putExtra("subject", "physics");
        SecretActivity activity = Robolectric.buildActivity(SecretActivity.class, launch).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Both extras are copied unchanged from the launch intent onto the intent for
        // MainActivity.
        assertEquals("t-1", main.getStringExtra("token"));
        assertEquals("physics", main.getStringExtra("subject"));
    }
}
