/*
 * Drives each DialogHelper factory on a Robolectric activity and checks texts, cancelability,
 * initial focus and which callback each button fires. Every callback comes from rec, which appends
 * a tagged entry to the shared calls list. Each test therefore ends by comparing that list with
 * the expected order of clicks. The main looper is idled before focus checks, because the tests
 * expect focus to settle only after pending looper work runs. Each click also asserts that the
 * dialog closed.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is resumed before any
        // dialog is shown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records "<name>+" for onPositive and "<name>-" for onNegative. */
    private DialogHelper.DialogCallback rec(String name) {
        return new DialogHelper.DialogCallback() {
            @Override public void onPositive() { calls.add(name + "+"); }
            @Override public void onNegative() { calls.add(name + "-"); }
        };
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog and checks that the click dismissed it. */
    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void exitDialogShowsEmojiFollowingFocusAndRunsEachButton() {
        DialogHelper.showExitDialog(activity, rec("exit"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).isCancelable());
        Button sim = d.findViewById(R.id.btnPositive), nao = d.findViewById(R.id.btnNegative);
        // Before any looper time passes, the emoji shows its first form and the negative button is
        // not yet focusable.
        assertEquals("\ud83d\ude22", text(d, R.id.txtEmojiSaida));
        assertFalse(nao.isFocusable());

        // After 200 ms of main-looper time the positive button has focus and the negative one is
        // focusable. Moving focus to the negative button swaps the emoji, and moving back restores
        // the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(sim.hasFocus());
        assertTrue(nao.isFocusable());
        nao.requestFocus();
        assertEquals("\ud83d\ude0a", text(d, R.id.txtEmojiSaida));
        sim.requestFocus();
        assertEquals("\ud83d\ude22", text(d, R.id.txtEmojiSaida));

        click(d, R.id.btnNegative);
        // The first dialog was closed by its click, so a second one is opened for the positive
        // button; the list then holds the negative entry followed by the positive one.
        DialogHelper.showExitDialog(activity, rec("exit"));
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals(List.of("exit-", "exit+"), calls);
    }

    @Test
    public void confirmDialogsShowTextsFocusTheChosenButtonAndRunEachCallback() {
        Dialog d = DialogHelper.showConfirmDialog(activity, "Sair", "Deseja sair?", "SIM", "NAO", rec("c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).isCancelable());
        assertEquals("Sair", text(d, R.id.dialogTitle));
        assertEquals("Deseja sair?", text(d, R.id.dialogMessage));
        assertEquals("SIM", text(d, R.id.btnPositive));
        assertEquals("NAO", text(d, R.id.btnNegative));
        // With no focus flag, the plain confirm dialog focuses the negative button;
        // showConfirmDialogWithFocus with true moves focus to the positive one.
        assertTrue(d.findViewById(R.id.btnNegative).hasFocus());
        click(d, R.id.btnNegative);

        d = DialogHelper.showConfirmDialogWithFocus(activity, "T", "M", "OK", "Cancelar", true, rec("f"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.findViewById(R.id.btnPositive).hasFocus());
        click(d, R.id.btnPositive);
        assertEquals(List.of("c-", "f+"), calls);
    }

    @Test
    public void infoDialogHasOneButtonAndCannotBeCanceled() {
        Dialog d = DialogHelper.showInfoDialog(activity, "Aviso", "Texto", "ENTENDI", rec("i"));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the confirm dialogs, the info dialog cannot be canceled and hides its negative
        // button with GONE, leaving a single button.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Aviso", text(d, R.id.dialogTitle));
        assertEquals("Texto", text(d, R.id.dialogMessage));
        assertEquals("ENTENDI", text(d, R.id.btnPositive));
        assertEquals(View.GONE, d.findViewById(R.id.btnNegative).getVisibility());
        assertTrue(d.findViewById(R.id.btnPositive).hasFocus());
        click(d, R.id.btnPositive);
        assertEquals(List.of("i+"), calls);
    }

    @Test
    public void noInternetAndWrongDateDialogsUseDefaultTextsAndRunOnPositiveOfEachAction() {
        // A null message gets the default text. Both actions report through onPositive, so the
        // negative button adds "exit+" rather than a minus entry.
        Dialog d = DialogHelper.showNoInternetDialog(activity, null, rec("retry"), rec("exit"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Sem conex\u00e3o", text(d, R.id.dialogTitle));
        assertTrue(text(d, R.id.dialogMessage).startsWith("N\u00e3o foi poss\u00edvel conectar"));
        assertEquals("TENTAR NOVAMENTE", text(d, R.id.btnPositive));
        assertEquals("SAIR", text(d, R.id.btnNegative));
        assertTrue(d.findViewById(R.id.btnNegative).hasFocus());
        click(d, R.id.btnPositive);
        d = DialogHelper.showNoInternetDialog(activity, "Rede caiu", rec("retry"), rec("exit"));
        assertEquals("Rede caiu", text(d, R.id.dialogMessage));
        click(d, R.id.btnNegative);

        // An empty message also gets the default text, as null does for the no-internet dialog.
        d = DialogHelper.showWrongDateTimeDialog(activity, "", rec("settings"), rec("exit"));
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Data e hora incorretas", text(d, R.id.dialogTitle));
        assertTrue(text(d, R.id.dialogMessage).startsWith("A data/hora do dispositivo"));
        assertEquals("ABRIR CONFIGURA\u00c7\u00d5ES", text(d, R.id.btnPositive));
        click(d, R.id.btnPositive);
        d = DialogHelper.showWrongDateTimeDialog(activity, "Ajuste o relogio", rec("settings"), rec("exit"));
        assertEquals("Ajuste o relogio", text(d, R.id.dialogMessage));
        click(d, R.id.btnNegative);
        // Four clicks give four plus entries: retry and settings come from the positive buttons,
        // and exit from each negative button.
        assertEquals(List.of("retry+", "exit+", "settings+", "exit+"), calls);
    }

    @Test
    public void requiredUpdateOffersOnlyInstallWhileOptionalOneAlsoOffersLater() {
        // With true the dialog cannot be canceled, uses the install label and hides the negative
        // button.
        Dialog d = DialogHelper.showUpdateDialog(activity, "Nova versao", true, rec("now"), rec("later"));
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("Atualiza\u00e7\u00e3o", text(d, R.id.dialogTitle));
        assertEquals("Nova versao", text(d, R.id.dialogMessage));
        assertEquals("BAIXAR E INSTALAR", text(d, R.id.btnPositive));
        assertEquals(View.GONE, d.findViewById(R.id.btnNegative).getVisibility());
        click(d, R.id.btnPositive);

        // With false the dialog is cancelable, shows both buttons and, after idling, focuses the
        // positive one.
        d = DialogHelper.showUpdateDialog(activity, "Nova versao", false, rec("now"), rec("later"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(d).isCancelable());
        assertEquals("ATUALIZAR", text(d, R.id.btnPositive));
        assertEquals("DEPOIS", text(d, R.id.btnNegative));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnNegative).getVisibility());
        assertTrue(d.findViewById(R.id.btnPositive).hasFocus());
        // The later callback's onPositive runs on the negative button, so the list reads now+,
        // later+, now+.
        click(d, R.id.btnNegative);
        d = DialogHelper.showUpdateDialog(activity, "Nova versao", false, rec("now"), rec("later"));
        click(d, R.id.btnPositive);
        assertEquals(List.of("now+", "later+", "now+"), calls);
    }
}
