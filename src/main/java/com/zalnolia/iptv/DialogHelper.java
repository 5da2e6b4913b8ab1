/*
 * Builds and shows modal dialogs from custom layouts, each with no title bar, a transparent window
 * background, centred placement and a width of half the screen, capped at 800 px. Each button
 * dismisses its dialog and then calls a DialogCallback method, and once the dialog is shown focus
 * moves to one chosen button, so keys can drive the choice without touch. showConfirmDialog and
 * showUpdateDialog do not build dialogs themselves but delegate to showConfirmDialogWithFocus or
 * showInfoDialog. The no-internet and wrong date/time dialogs reuse the same dialog_custom layout
 * with fixed texts. Every call creates a new Dialog, and all methods except showExitDialog return
 * it so the caller can dismiss it later.
 */
package com.zalnolia.iptv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogHelper {

    /**
     * Callers get button presses through these two methods; several helpers below route a button
     * to onPositive of a separate callback instead of using onNegative.
     */
    public interface DialogCallback {
        void onPositive();
        void onNegative();
    }

    // DIÁLOGO ESPECIAL DE SAÍDA
    public static void showExitDialog(final Context context, final DialogCallback callback) {
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // feature requests once content has been added.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit);

        if (dialog.getWindow() != null) {
            // Fundo transparente
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Tamanho 50% da tela
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1920 px wide screen gives 960, which the cap below cuts to 800, while
            // 1280 px gives 640, which is kept.
            int dialogWidth = (int) (widthPixels * 0.50); // 50%

            // Limitar a largura máxima
            if (dialogWidth > 800) dialogWidth = 800;

            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        // Back cancels the dialog without invoking either callback method.
        dialog.setCancelable(true);

        TextView txtEmoji = dialog.findViewById(R.id.txtEmojiSaida);
        Button btnPositive = dialog.findViewById(R.id.btnPositive);
        Button btnNegative = dialog.findViewById(R.id.btnNegative);

        // DEFINIR COMPORTAMENTO DE FOCO PARA MUDAR EMOJI
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                // SE FOCO ESTÁ NO SIM (POSITIVO)
                if (v.getId() == R.id.btnPositive) {
                    txtEmoji.setText("\ud83d\ude22");
                } else {
                    txtEmoji.setText("\ud83d\ude0a");
                }

                // Animar o botão focado
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            } else {
                // Remover animação quando perde foco
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        };

        btnPositive.setOnFocusChangeListener(focusListener);
        btnNegative.setOnFocusChangeListener(focusListener);

        btnPositive.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, and a null callback only closes
            // the dialog.
            dialog.dismiss();
            if (callback != null) callback.onPositive();
        });

        btnNegative.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onNegative();
        });

    // EMOJI INICIAL
    txtEmoji.setText("\ud83d\ude22");

    // Deixar só o botão positivo focável até o diálogo abrir.
    btnNegative.setFocusable(false);
    // While the negative button cannot take focus, the window's first focus search can only land
    // on the positive button.
    btnNegative.setFocusableInTouchMode(false);
    btnPositive.setFocusable(true);
    btnPositive.setFocusableInTouchMode(true);


        // The focus request is posted from the show listener so that it runs after the window is
        // attached and laid out; requestFocusFromTouch also takes the view out of touch mode.
        dialog.setOnShowListener(d -> {
        btnPositive.post(() -> {
        btnPositive.requestFocus();
        btnPositive.requestFocusFromTouch();

        // Liberar o botão negativo depois que o positivo já está focado.
        btnPositive.postDelayed(() -> {
        btnNegative.setFocusable(true);
        btnNegative.setFocusableInTouchMode(true);
    }, 180);
    });
    });


        // show() is called last so the show listener and click handlers are already in place when
        // the dialog appears.
        dialog.show();
    }

    public static Dialog showConfirmDialog(final Context context,
                                           final String title,
                                           final String message,
                                           final String positiveText,
                                           final String negativeText,
                                           final DialogCallback callback) {
        // Passing false gives initial focus to the negative button.
        return showConfirmDialogWithFocus(context, title, message, positiveText, negativeText, false, callback);
    }

    public static Dialog showConfirmDialogWithFocus(final Context context,
                                                    final String title,
                                                    final String message,
                                                    final String positiveText,
                                                    final String negativeText,
                                                    final boolean focusPositive,
                                                    final DialogCallback callback) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = (int) (widthPixels * 0.50);
            if (dialogWidth > 800) dialogWidth = 800;
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        dialog.setCancelable(true);

        TextView txtTitle = dialog.findViewById(R.id.dialogTitle);
        TextView txtMessage = dialog.findViewById(R.id.dialogMessage);
        Button btnPositive = dialog.findViewById(R.id.btnPositive);
        Button btnNegative = dialog.findViewById(R.id.btnNegative);

        txtTitle.setText(title);
        txtMessage.setText(message);
        btnPositive.setText(positiveText);
        btnNegative.setText(negativeText);

        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onPositive();
        });

        btnNegative.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onNegative();
        });

        // Only the chosen button is made focusable here, and the other keeps whatever focusability
        // the layout gives it.
        Button focusView = focusPositive ? btnPositive : btnNegative;
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);

        // The request is posted for the same reason as in showExitDialog: it has to run after the
        // dialog window is laid out.
        dialog.setOnShowListener(d -> focusView.post(() -> {
            focusView.requestFocus();
            focusView.requestFocusFromTouch();
        }));

        dialog.show();
        return dialog;
    }

    public static Dialog showInfoDialog(final Context context,
                                        final String title,
                                        final String message,
                                        final String buttonText,
                                        final DialogCallback callback) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = (int) (widthPixels * 0.50);
            if (dialogWidth > 800) dialogWidth = 800;
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        // With cancel disabled and the second button hidden, the only way out is the single
        // button, so the callback's onNegative is never called from this dialog.
        dialog.setCancelable(false);

        TextView txtTitle = dialog.findViewById(R.id.dialogTitle);
        TextView txtMessage = dialog.findViewById(R.id.dialogMessage);
        Button btnPositive = dialog.findViewById(R.id.btnPositive);
        Button btnNegative = dialog.findViewById(R.id.btnNegative);

        txtTitle.setText(title);
        txtMessage.setText(message);
        btnPositive.setText(buttonText);
        // GONE also removes the button from layout, so the remaining button takes the row alone.
        btnNegative.setVisibility(View.GONE);

        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onPositive();
        });

        btnPositive.setFocusable(true);
        btnPositive.setFocusableInTouchMode(true);

        dialog.setOnShowListener(d -> btnPositive.post(() -> {
            btnPositive.requestFocus();
            btnPositive.requestFocusFromTouch();
        }));

        dialog.show();
        return dialog;
    }

    public static Dialog showNoInternetDialog(final Context context,
                                              final String message,
                                              final DialogCallback onRetry,
                                              final DialogCallback onExit) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = (int) (widthPixels * 0.50);
            if (dialogWidth > 800) dialogWidth = 800;
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        dialog.setCancelable(false);

        TextView txtTitle = dialog.findViewById(R.id.dialogTitle);
        TextView txtMessage = dialog.findViewById(R.id.dialogMessage);
        Button btnPositive = dialog.findViewById(R.id.btnPositive);
        Button btnNegative = dialog.findViewById(R.id.btnNegative);

        txtTitle.setText("Sem conex\u00e3o");
        // A null or empty message falls back to the fixed Portuguese text, and any other message
        // is shown as given.
        txtMessage.setText(message == null || message.isEmpty()
                ? "N\u00e3o foi poss\u00edvel conectar \u00e0 internet.\n\nVerifique sua rede e tente novamente."
                : message);

        btnNegative.setText("SAIR");
        btnPositive.setText("TENTAR NOVAMENTE");

        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            if (onRetry != null) onRetry.onPositive();
        });

        // Both buttons call onPositive, each on a different callback object, so SAIR reaches
        // onExit.onPositive and never onNegative.
        btnNegative.setOnClickListener(v -> {
            dialog.dismiss();
            if (onExit != null) onExit.onPositive();
        });

        // Initial focus goes to SAIR, so a key press right after the dialog opens leaves the app
        // instead of retrying.
        btnNegative.setFocusable(true);
        btnNegative.setFocusableInTouchMode(true);
        dialog.setOnShowListener(d -> btnNegative.post(() -> {
            btnNegative.requestFocus();
            btnNegative.requestFocusFromTouch();
        }));

        dialog.show();
        return dialog;
    }

    public static Dialog showWrongDateTimeDialog(final Context context,
                                                 final String message,
                                                 final DialogCallback onOpenSettings,
                                                 final DialogCallback onExit) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            int dialogWidth = (int) (widthPixels * 0.50);
            if (dialogWidth > 800) dialogWidth = 800;
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        dialog.setCancelable(false);

        TextView txtTitle = dialog.findViewById(R.id.dialogTitle);
        TextView txtMessage = dialog.findViewById(R.id.dialogMessage);
        Button btnPositive = dialog.findViewById(R.id.btnPositive);
        Button btnNegative = dialog.findViewById(R.id.btnNegative);

        txtTitle.setText("Data e hora incorretas");
        // The same fallback rule applies here: a null or empty message gets the default text about
        // the device clock.
        txtMessage.setText(message == null || message.isEmpty()
                ? "A data/hora do dispositivo est\u00e1 incorreta.\n\nAjuste nas configura\u00e7\u00f5es para continuar."
                : message);

        btnNegative.setText("SAIR");
        btnPositive.setText("ABRIR CONFIGURA\u00c7\u00d5ES");

        // As in the no-internet dialog, each button calls onPositive on its own callback, and the
        // dialog cannot be cancelled.
        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            if (onOpenSettings != null) onOpenSettings.onPositive();
        });

        btnNegative.setOnClickListener(v -> {
            dialog.dismiss();
            if (onExit != null) onExit.onPositive();
        });

        // Initial focus lands on SAIR rather than on the settings button.
        btnNegative.setFocusable(true);
        btnNegative.setFocusableInTouchMode(true);
        dialog.setOnShowListener(d -> btnNegative.post(() -> {
            btnNegative.requestFocus();
            btnNegative.requestFocusFromTouch();
        }));

        dialog.show();
        return dialog;
    }

    public static Dialog showUpdateDialog(final Context context,
                                          final String message,
                                          final boolean required,
                                          final DialogCallback onUpdateNow,
                                          final DialogCallback onLater) {
        // When required is true, the single-button dialog is used, which cannot be canceled, and
        // onLater is never called.
        if (required) {
            return showInfoDialog(context,
                    "Atualiza\u00e7\u00e3o",
                    message,
                    "BAIXAR E INSTALAR",
                    new DialogCallback() {
                        @Override
                        public void onPositive() {
                            // The wrapper lets a null onUpdateNow simply close the dialog.
                            if (onUpdateNow != null) onUpdateNow.onPositive();
                        }

                        @Override
                        public void onNegative() {
                            // Sem ação adicional
                        }
                    });
        }

        // When required is false, this is a two-button dialog that can be canceled, with focus on
        // ATUALIZAR. DEPOIS maps to onLater.onPositive, and canceling calls neither callback.
        return showConfirmDialogWithFocus(context,
                "Atualiza\u00e7\u00e3o",
                message,
                "ATUALIZAR",
                "DEPOIS",
                true,
                new DialogCallback() {
                    @Override
                    public void onPositive() {
                        if (onUpdateNow != null) onUpdateNow.onPositive();
                    }

                    @Override
                    public void onNegative() {
                        if (onLater != null) onLater.onPositive();
                    }
                });
    }
}
