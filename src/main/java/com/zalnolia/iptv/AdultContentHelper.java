/*
 * Decides whether a category or a title counts as adult content, and gates access behind a numeric
 * parental password dialog. Category IDs live in one static set shared by the whole process:
 * clearAdultCategories and addAdultCategoryId fill it and isAdultCategory queries it. isAdult
 * instead tests a name against fixed keywords and regex patterns. pedirSenha finds the hosting
 * Activity, shows the themed dialog and runs the callback only after the typed PIN matches the one
 * stored under senha_parental.
 */
package com.zalnolia.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

public class AdultContentHelper {

    // ----------------------------------------------------------------
    // IDs de categorias marcadas como adulto
    // ----------------------------------------------------------------
    private static final Set<String> adultCategoryIds = new HashSet<>();

    /**
     * Should run before IDs are reloaded, otherwise IDs from an earlier load stay marked as adult.
     */
    public static void clearAdultCategories() {
        adultCategoryIds.clear();
    }

    /**
     * Null and empty IDs are ignored, and a duplicate ID collapses into the existing set entry.
     */
    public static void addAdultCategoryId(String id) {
        if (id != null && !id.isEmpty()) {
            adultCategoryIds.add(id);
        }
    }

    /** Retorna true se o ID de categoria esta na lista de categorias adultas */
    public static boolean isAdultCategory(String categoriaId) {
        // A null ID gives false, because null is never added to the set.
        return adultCategoryIds.contains(categoriaId);
    }

    /** Retorna true se o nome contem termos adultos conhecidos */
    public static boolean isAdult(String nome) {
        if (nome == null) return false;
        // Accents are stripped and the text is lowercased before matching, so "Erótico" becomes
        // "erotico" and matches the erotic[oa] pattern.
        String limpo = Normalizer.normalize(nome, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();
        // The contains checks match anywhere, even inside longer words, while the matches patterns
        // rely on \b word boundaries; for example "hotel" is not caught by the hot rule, but
        // "adultos" is caught by adult\w*.
        return limpo.contains("xxx")
                || limpo.contains("\uD83D\uDD1E") // emoji proibido para menores de 18
                || limpo.contains("+18")
                || limpo.contains("18+")
                || limpo.contains("hentai")
                || limpo.contains("porn")
                || limpo.contains("porno")
                || limpo.contains("pornografia")
                || limpo.contains("sextreme")
                || limpo.contains("redlight")
                || limpo.contains("prive")
                || limpo.matches(".*\\badult\\w*.*")
                || limpo.matches(".*\\badulto\\w*.*")
                || limpo.matches(".*\\bsexo\\b.*")
                || limpo.matches(".*\\berotic[oa].*")
                || limpo.matches(".*\\bonlyfans\\b.*")
                || limpo.matches(".*\\bplayboy\\b.*")
                // termos curtos - so bloquear se forem palavras inteiras
                || limpo.matches(".*\\bhot\\b.*")
                || limpo.matches(".*\\bnude[s]?\\b.*");
    }

    /**
     * Follows the chain of ContextWrapper base contexts until an Activity appears, so a themed or
     * wrapped context still resolves; an application or service context ends with null.
     */
    private static Activity findActivity(Context context) {
        if (context == null) return null;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (context instanceof Activity) ? (Activity) context : null;
    }

    public static void pedirSenha(Context context, Runnable onSuccess) {
        Activity activity = findActivity(context);
        // A dialog cannot be shown on a missing, finishing or destroyed Activity, so only a toast
        // appears and onSuccess is never run.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Toast.makeText(context, "Não foi possível abrir a senha agora.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog and its inflated view share this themed context, so both pick up
        // ParentalDialogTheme.
        Context themed = new ContextThemeWrapper(
                activity, R.style.ParentalDialogTheme);

        View dialogView = LayoutInflater.from(themed)
                .inflate(R.layout.dialog_parental_password, null);

        EditText edtSenha = dialogView.findViewById(R.id.edtSenhaParental);
        Button btnCancelar = dialogView.findViewById(R.id.btnCancelarSenhaParental);
        Button btnAcessar = dialogView.findViewById(R.id.btnAcessarSenhaParental);

        // Numeric password input masks the digits and brings up a number keypad.
        edtSenha.setInputType(
                InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edtSenha.setImeOptions(EditorInfo.IME_ACTION_DONE);

        SharedPreferences prefs = activity.getSharedPreferences("SmartView", Context.MODE_PRIVATE);
        // The saved PIN is read once, when the dialog opens; "0000" is compared against when
        // nothing was stored.
        String senhaSalva = prefs.getString("senha_parental", "0000");

        AlertDialog dialog = new AlertDialog.Builder(themed)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // Shared by the Done action, the Enter key and the Acessar button; on a wrong PIN the
        // dialog stays open with the text selected, so the next entry replaces it.
        Runnable verificar = () -> {
            String digitada = edtSenha.getText() == null
                    ? "" : edtSenha.getText().toString().trim();
            if (digitada.equals(senhaSalva)) {
                dialog.dismiss();
                if (onSuccess != null) onSuccess.run();
            } else {
                Toast.makeText(activity, "Senha incorreta!", Toast.LENGTH_SHORT).show();
                edtSenha.requestFocus();
                edtSenha.selectAll();
            }
        };

        edtSenha.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verificar.run();
                return true;
            }
            return false;
        });

        // Reacts only on ACTION_UP of Enter, so one press triggers one check, and key events from
        // a hardware Enter key are covered as well as the keyboard's Done action.
        edtSenha.setOnKeyListener((v, keyCode, event) -> {
            if (event != null
                    && event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                verificar.run();
                return true;
            }
            return false;
        });

        btnCancelar.setOnClickListener(v -> dialog.dismiss());
        btnAcessar.setOnClickListener(v -> verificar.run());

        dialog.show();

        // Clearing the default window background lets the layout's own background and shape show
        // through.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Focus is requested after show so the PIN field takes input straight away.
        edtSenha.requestFocus();
    }
}
