/*
 * Shows server messages from a JSON array as custom dialogs and records which ones were shown in
 * the "SmartView" shared preferences. Each message is keyed by its server id plus the hash code of
 * its title and flagged under "msg_exibida_" + key. processarMensagens reads that flag to skip
 * seen messages during background checks and sets it after showing. temMensagensNovas and
 * contarMensagensNovas read the same flags without showing anything, and limparHistoricoMensagens
 * clears them so every message counts as new again.
 */
package com.zalnolia.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MensagemHelper {

    /**
     * Used both to open the preferences and to inflate and build each dialog.
     */
    private Context context;
    private SharedPreferences prefs;

    public MensagemHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("SmartView", Context.MODE_PRIVATE);
    }

    /**
     * In foreground mode (verificacaoEmBackground false) every message is shown, even one already
     * flagged, but it is still flagged afterwards; an empty array returns without showing
     * anything.
     */
    public void processarMensagens(JSONArray mensagens, boolean verificacaoEmBackground) {
        if (mensagens == null) {
            Log.d("MensagemHelper", "JSONArray de mensagens é nulo.");
            return;
        }
        if (mensagens.length() == 0) {
            if (verificacaoEmBackground) {
                Log.d("MensagemHelper", "Verificação em background: Nenhuma mensagem nova.");
            }
            return;
        }

        try {
            for (int i = 0; i < mensagens.length(); i++) {
                JSONObject item = mensagens.getJSONObject(i);

                String idServ = item.optString("id_servidor", "");
                String nomeServidor = item.optString("nome_servidor", "Servidor");
                String tituloRaw = item.optString("titulo", "Aviso");
                String mensagem = item.optString("mensagem", "");
                String tipo = item.optString("tipo", "info");
                String prioridade = item.optString("prioridade", "media");
                String dataCriacao = item.optString("data_criacao", "");

                // Server id "3" with title "Aviso" gives "3_" followed by the title's hash code;
                // two messages with the same server and title share one key, and a missing id
                // leaves the key starting with "_".
                String idUnicoMensagem = idServ + "_" + tituloRaw.hashCode();

                // High-priority messages skip this check, so they are shown on every call.
                if (!prioridade.equals("alta") && verificacaoEmBackground) {
                    boolean jaExibida = prefs.getBoolean("msg_exibida_" + idUnicoMensagem, false);
                    if (jaExibida) {
                        Log.d("MensagemHelper", "Mensagem '" + tituloRaw + "' já exibida, pulando.");
                        continue;
                    }
                }

                exibirMensagemCustomizada(tituloRaw, mensagem, tipo, nomeServidor, dataCriacao, idUnicoMensagem, prioridade);

                // High-priority messages are never flagged, so they keep counting as new in the
                // other methods too.
                if (!prioridade.equals("alta")) {
                    prefs.edit().putBoolean("msg_exibida_" + idUnicoMensagem, true).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the dialog_mensagem layout and chooses the icon and title colour from tipo; prioridade
     * only decides whether back or an outside touch can close it.
     */
    private void exibirMensagemCustomizada(String titulo, String conteudo, String tipo,
                                           String nomeServidor, String dataCriacao,
                                           String idUnico, String prioridade) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                android.R.style.Theme_Material_Light_Dialog);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_mensagem, null);

        TextView txtIcone = dialogView.findViewById(R.id.tvIconeMensagem);
        TextView txtTitulo = dialogView.findViewById(R.id.tvTituloMensagem);
        TextView txtConteudo = dialogView.findViewById(R.id.tvConteudoMensagem);
        TextView txtServidor = dialogView.findViewById(R.id.tvNomeServidor);
        TextView txtData = dialogView.findViewById(R.id.tvDataMensagem);
        Button btnOk = dialogView.findViewById(R.id.btnOkMensagem);

        String icone;
        int cor = Color.parseColor("#2196F3"); // Azul padrão

        // Define ícone e cor baseado no tipo
        switch (tipo) {
            case "alerta":
                cor = Color.parseColor("#ff9800"); // Laranja
                icone = "⚠️";
                break;
            case "erro":
                cor = Color.parseColor("#f44336"); // Vermelho
                icone = "❌";
                break;
            case "info":
            // Any unrecognised tipo is shown with the info icon and colour.
            default:
                cor = Color.parseColor("#2196F3"); // Azul
                icone = "ℹ️";
                break;
        }

        txtIcone.setText(icone);
        txtTitulo.setText(titulo);
        txtTitulo.setTextColor(cor);
        txtConteudo.setText(conteudo);
        txtServidor.setText("📡 Servidor: " + nomeServidor);

        // Formata a data se fornecida
        if (!dataCriacao.isEmpty()) {
            try {
                // The text must match year-month-day hour:minute:second; if parsing fails, the raw
                // string is shown instead of the short format.
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat sdfOutput = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                Date date = sdfInput.parse(dataCriacao);
                txtData.setText("🕐 Enviado em: " + sdfOutput.format(date));
            } catch (Exception e) {
                txtData.setText("🕐 Enviado em: " + dataCriacao);
            }
        } else {
            // With no date, the row is removed from the layout rather than left blank.
            txtData.setVisibility(View.GONE);
        }

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // The OK button dismisses even a non-cancellable dialog, so high-priority messages still
        // close through it.
        btnOk.setOnClickListener(v -> dialog.dismiss());

        // Impede fechar mensagens de prioridade alta
        dialog.setCancelable(!prioridade.equals("alta"));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setElevation(30);
        }

        Log.d("MensagemHelper", "Exibindo mensagem: '" + titulo + "'");
        dialog.show();
    }

    /**
     * Only the shown-message flags are removed; other keys in the same preferences stay.
     */
    public void limparHistoricoMensagens() {
        SharedPreferences.Editor editor = prefs.edit();
        // Remove apenas chaves que começam com msg_exibida_
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("msg_exibida_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Stops at the first message that is high priority or has no flag, whatever the background
     * mode; if an item is not an object, it returns false unless an earlier item already matched.
     */
    public boolean temMensagensNovas(JSONArray mensagens) {
        if (mensagens == null || mensagens.length() == 0) return false;

        try {
            for (int i = 0; i < mensagens.length(); i++) {
                JSONObject item = mensagens.getJSONObject(i);
                String idServ = item.optString("id_servidor", "");
                String tituloRaw = item.optString("titulo", "Aviso");
                String prioridade = item.optString("prioridade", "media");
                String idUnico = idServ + "_" + tituloRaw.hashCode();

                // Mensagens de alta prioridade sempre são consideradas novas
                if (prioridade.equals("alta")) return true;

                if (!prefs.getBoolean("msg_exibida_" + idUnico, false)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same rule as temMensagensNovas but counts every match; if an item fails, the count
     * so far is returned.
     */
    public int contarMensagensNovas(JSONArray mensagens) {
        if (mensagens == null || mensagens.length() == 0) return 0;

        int contador = 0;
        try {
            for (int i = 0; i < mensagens.length(); i++) {
                JSONObject item = mensagens.getJSONObject(i);
                String idServ = item.optString("id_servidor", "");
                String tituloRaw = item.optString("titulo", "Aviso");
                String prioridade = item.optString("prioridade", "media");
                String idUnico = idServ + "_" + tituloRaw.hashCode();

                if (prioridade.equals("alta") || !prefs.getBoolean("msg_exibida_" + idUnico, false)) {
                    contador++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contador;
    }
}
