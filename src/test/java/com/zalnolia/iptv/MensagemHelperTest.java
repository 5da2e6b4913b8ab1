/*
 * Exercises MensagemHelper with a JSON array of two panel messages: a media-priority alert and a
 * high-priority error. The first test shows both and inspects each dialog's icon, colour and text.
 * It then follows how the new-message count and the flag passed to processarMensagens depend on
 * which dialogs were dismissed, until limparHistoricoMensagens resets the count. The second test
 * feeds malformed, empty and null arrays to the counting methods. The helper keeps state across
 * calls within a test, so the order of calls matters.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MensagemHelperTest {

    /**
     * The second message has neither nome_servidor nor data_criacao, which exercises the default
     * server name and the hidden date line.
     */
    private static final String MSGS = "["
            + "{\"id_servidor\":\"1\",\"nome_servidor\":\"Servidor Teste\",\"titulo\":\"Manutencao\","
            + "\"mensagem\":\"Hoje as 22h\",\"tipo\":\"alerta\",\"prioridade\":\"media\",\"data_criacao\":\"2025-01-02 21:05:00\"},"
            + "{\"id_servidor\":\"1\",\"titulo\":\"Pagamento\",\"mensagem\":\"Vence amanha\",\"tipo\":\"erro\",\"prioridade\":\"alta\"}]";

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static List<Dialog> shown() {
        // Robolectric keeps every dialog shown in the test, so indexes into this list keep growing
        // across processarMensagens calls.
        return ShadowDialog.getShownDialogs();
    }

    @Test
    public void panelMessagesAreShownCountedAndClearedAsTheHelperSays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MensagemHelper helper = new MensagemHelper(activity);
        JSONArray msgs = new JSONArray(MSGS);
        assertTrue(helper.temMensagensNovas(msgs));
        assertEquals(2, helper.contarMensagensNovas(msgs));

        // With true, the background mode per the comment further down, nothing has been shown yet,
        // so both messages open.
        helper.processarMensagens(msgs, true);
        assertEquals(2, shown().size());
        Dialog media = shown().get(0), alta = shown().get(1);
        assertEquals("\u26a0\ufe0f", text(media, R.id.tvIconeMensagem));
        assertEquals("Manutencao", text(media, R.id.tvTituloMensagem));
        assertEquals(0xFFFF9800, ((TextView) media.findViewById(R.id.tvTituloMensagem)).getCurrentTextColor());
        assertEquals("Hoje as 22h", text(media, R.id.tvConteudoMensagem));
        assertEquals("\ud83d\udce1 Servidor: Servidor Teste", text(media, R.id.tvNomeServidor));
        assertEquals("\ud83d\udd50 Enviado em: 02/01/2025 21:05", text(media, R.id.tvDataMensagem));
        assertTrue(shadowOf(media).isCancelable());
        // After the media message is dismissed, only the high-priority one still counts as new,
        // which the count of 1 below checks.
        media.findViewById(R.id.btnOkMensagem).performClick();
        assertFalse(media.isShowing());

        // High priority: not cancelable, never marked as shown; a missing date hides its line.
        assertEquals("\u274c", text(alta, R.id.tvIconeMensagem));
        assertEquals("\ud83d\udce1 Servidor: Servidor", text(alta, R.id.tvNomeServidor));
        assertEquals(View.GONE, alta.findViewById(R.id.tvDataMensagem).getVisibility());
        assertFalse(shadowOf(alta).isCancelable());
        assertEquals(1, helper.contarMensagensNovas(msgs));

        // A background check skips what was shown; a foreground one shows everything again.
        helper.processarMensagens(msgs, true);
        // Only Pagamento opens again, taking the total from 2 to 3; the false call then reopens
        // both, making 5.
        assertEquals(3, shown().size());
        assertEquals("Pagamento", text(shown().get(2), R.id.tvTituloMensagem));
        helper.processarMensagens(msgs, false);
        assertEquals(5, shown().size());

        helper.limparHistoricoMensagens();
        // Clearing the history makes both messages count as new again.
        assertEquals(2, helper.contarMensagensNovas(msgs));
    }

    @Test
    public void countsStopAtAMalformedItemAndEmptyListsHaveNothingNew() throws Exception {
        MensagemHelper helper = new MensagemHelper(TestSupport.app());
        JSONArray mixed = new JSONArray("[{\"titulo\":\"A\"}, 5, {\"titulo\":\"B\"}]");
        // Counting stops at the bare number 5, so A counts and B after it is never reached.
        assertEquals(1, helper.contarMensagensNovas(mixed));
        // With the malformed item first, nothing counts as new.
        assertFalse(helper.temMensagensNovas(new JSONArray("[7, {\"titulo\":\"A\"}]")));
        assertFalse(helper.temMensagensNovas(new JSONArray()));
        // A null array counts as zero rather than throwing.
        assertEquals(0, helper.contarMensagensNovas(null));
    }
}
