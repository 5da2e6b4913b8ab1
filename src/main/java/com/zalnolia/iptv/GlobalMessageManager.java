/*
 * Shows server messages from a JSON array as a styled AlertDialog, one message per call, and
 * remembers in SharedPreferences which ones were shown or confirmed. processarMensagens chooses
 * the first message that should appear, based on priority and the stored flags, then hands it to
 * exibirDialog, which builds the dialog on the UI thread. A single instance holds the preferences
 * and a weak reference to the dialog on screen, so a new message replaces an open one.
 */
package com.zalnolia.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalMessageManager {

    /**
     * The single instance is created lazily by the synchronized getInstance.
     */
    private static GlobalMessageManager instance;
    private SharedPreferences prefs;
    // Weak, so a dialog left on a closed or recreated activity does not keep that activity.
    private WeakReference<AlertDialog> currentDialog = new WeakReference<>(null);

    private GlobalMessageManager(Context context) {
        prefs = context.getSharedPreferences("SmartView", Context.MODE_PRIVATE);
    }

    public static synchronized GlobalMessageManager getInstance(Context context) {
        // The application context is stored rather than the caller's, so the singleton keeps no
        // activity alive; the context passed on later calls is ignored.
        if (instance == null) instance = new GlobalMessageManager(context.getApplicationContext());
        return instance;
    }

    public void processarMensagens(Activity activity, JSONArray mensagens, boolean apenasNaSessao) {
        // A finishing or destroyed activity cannot host a dialog, so the method returns before
        // touching any message.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (mensagens == null || mensagens.length() == 0) return;

        try {
            for (int i = 0; i < mensagens.length(); i++) {
                JSONObject msg = mensagens.getJSONObject(i);

                String idServidor = msg.optString("id_servidor", "");
                String titulo = msg.optString("titulo", "Aviso");
                String mensagem = msg.optString("mensagem", "");
                String tipo = msg.optString("tipo", "info");
                String prioridade = msg.optString("prioridade", "media");
                String dataCriacao = msg.optString("data_criacao", "");
                String nomeServidor = msg.optString("nome_servidor", "Servidor");

                // Messages with the same server id and title share this key and therefore share
                // their read and shown flags, even when their bodies differ.
                String chavePrincipal = idServidor + "_" + titulo.hashCode();

                // Verificar flags
                boolean jaVista = prefs.getBoolean("msg_lida_" + chavePrincipal, false);
                boolean jaExibidaNaSessao = prefs.getBoolean("msg_exibida_sessao_" + chavePrincipal, false);

                // Lógica de exibição
                boolean deveExibir = false;
                // "alta" messages appear until they are confirmed, whatever the session flag says.
                // Other messages do the same when apenasNaSessao is false, but when it is true
                // they also stop once the session flag is set.
                if (prioridade.equals("alta")) {
                    if (!jaVista) deveExibir = true;
                } else if (apenasNaSessao) {
                    if (!jaVista && !jaExibidaNaSessao) deveExibir = true;
                } else {
                    if (!jaVista) deveExibir = true;
                }

                if (deveExibir) {
                    // Only one dialog can be on screen, so a call shows the first qualifying
                    // message and leaves the rest for the next call.
                    exibirDialog(activity, titulo, mensagem, tipo, nomeServidor, dataCriacao, chavePrincipal, prioridade);
                    // Marca como exibida na sessão
                    prefs.edit().putBoolean("msg_exibida_sessao_" + chavePrincipal, true).apply();
                    break;
                }
            }
        } catch (Exception e) {
            // A malformed entry ends the whole loop, so later messages are not examined on this
            // call.
            Log.e("GlobalMessageManager", "Erro ao processar mensagens", e);
        }
    }

    private void exibirDialog(Activity activity, String titulo, String mensagem, String tipo, String servidor, String dataCriacao, String chavePrincipal, String prioridade) {
        activity.runOnUiThread(() -> {
            try {
                // The activity may have closed between the post and this run, so its state is
                // checked again on the UI thread.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                AlertDialog anterior = currentDialog.get();
                // An earlier dialog that is still showing is closed, so at most one message dialog
                // from this manager is visible at a time.
                if (anterior != null && anterior.isShowing()) anterior.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_mensagem, null);

                TextView tvIcone = dialogView.findViewById(R.id.tvIconeMensagem);
                TextView tvTitulo = dialogView.findViewById(R.id.tvTituloMensagem);
                TextView tvConteudo = dialogView.findViewById(R.id.tvConteudoMensagem);
                TextView tvServidor = dialogView.findViewById(R.id.tvNomeServidor);
                TextView tvData = dialogView.findViewById(R.id.tvDataMensagem);
                Button btnOk = dialogView.findViewById(R.id.btnOkMensagem);

                // Personalização de Cores e Ícones
                int cor = Color.parseColor("#2196F3"); String icone = "ℹ️";
                if ("alerta".equals(tipo)) { cor = Color.parseColor("#ff9800"); icone = "⚠️"; }
                else if ("erro".equals(tipo)) { cor = Color.parseColor("#f44336"); icone = "❌"; }

                tvIcone.setText(icone);
                tvTitulo.setText(titulo);
                tvTitulo.setTextColor(cor);
                tvConteudo.setText(mensagem);
                tvServidor.setText("📡 Servidor: " + servidor);

                // The date is reformatted from year-first with seconds to day-first without
                // seconds; if parsing fails the raw text is shown, and an empty date hides the
                // line.
                if (!dataCriacao.isEmpty()) {
                    try {
                        SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        tvData.setText("🕐 Enviado em: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(inFmt.parse(dataCriacao)));
                    } catch (Exception e) { tvData.setText("🕐 Enviado em: " + dataCriacao); }
                } else tvData.setVisibility(View.GONE);

                builder.setView(dialogView);
                AlertDialog dialog = builder.create();
                currentDialog = new WeakReference<>(dialog);

                // The window keeps the screen on, is allowed to turn it on, and dims the content
                // behind it to 0.7.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setElevation(200f);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.dimAmount = 0.7f; dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }

                // Only the OK button marks a message as read; closing it with back leaves it
                // unread, so it can appear again on a later call.
                btnOk.setOnClickListener(v -> {
                    // MARCA COMO LIDA
                    prefs.edit().putBoolean("msg_lida_" + chavePrincipal, true).apply();
                    dialog.dismiss();
                });

                // High-priority messages cannot be cancelled, so OK is the only way to close them,
                // and doing so marks them read.
                dialog.setCancelable(!prioridade.equals("alta"));
                dialog.show();
            } catch (Exception e) { Log.e("GlobalMessageManager", "Erro ao exibir dialog", e); }
        });
    }
}
