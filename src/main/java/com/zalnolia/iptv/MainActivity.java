/*
 * Home screen that keeps the channel, movie and series buttons hidden until a remote activation
 * check passes. onCreate shows the activation layout first. verificarAcesso then asks the
 * activation server about this device's id on an OkHttp thread, and each outcome is recorded in
 * AccessGuard before the UI thread switches layouts. An active answer also stores the server list
 * in the SmartView preferences and the first server's credentials through DatabaseHelper, then
 * shows the main content with the expiry date. A failed call, a non-active status or an unparsable
 * reply leaves the activation layout showing the reason AccessGuard reports.
 */
package com.zalnolia.iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private View layoutConteudoPrincipal, layoutAtivacao;
    private TextView txtVencimento, txtMacInfo, txtStatus;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layoutConteudoPrincipal = findViewById(R.id.layoutConteudoPrincipal);
        layoutAtivacao = findViewById(R.id.layoutAtivacao);
        txtVencimento = findViewById(R.id.txtVencimento);
        txtMacInfo = findViewById(R.id.txtMacInfo);
        txtStatus = findViewById(R.id.txtStatus);

        findViewById(R.id.btnCanais).setOnClickListener(v -> startActivity(new Intent(this, CanaisActivity.class)));
        findViewById(R.id.btnFilmes).setOnClickListener(v -> startActivity(new Intent(this, FilmesActivity.class)));
        findViewById(R.id.btnSeries).setOnClickListener(v -> startActivity(new Intent(this, SeriesActivity.class)));

        // The id is shown to the user and also sent as the mac parameter, so it must be set before
        // verificarAcesso runs.
        deviceId = DeviceIdManager.getMacLikeId(this);
        txtMacInfo.setText("ID do aparelho: " + deviceId);
        // Content stays hidden while the check runs: AccessGuard is marked as checking, and the
        // activation layout shows whatever reason it reports at that point.
        AccessGuard.markChecking(this);
        mostrarAtivacao(AccessGuard.getBlockReason(this));
        verificarAcesso();
    }

    private void verificarAcesso() {
        SharedPreferences prefs = getSharedPreferences("SmartView", MODE_PRIVATE);
        String url = prefs.getString("url_atual", "https://painel.example/api.php?mac=");
        if (!url.contains("mac=")) url = url + (url.contains("?") ? "&" : "?") + "mac=";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        // Callbacks arrive on an OkHttp worker thread, so views are only touched through
        // runOnUiThread.
        client.newCall(new Request.Builder().url(url + deviceId).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AccessGuard.markBlocked(MainActivity.this, "Sem conexao com o servidor de ativacao.");
                runOnUiThread(() -> mostrarAtivacao(AccessGuard.getBlockReason(MainActivity.this)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body becomes the empty string. Parsing that as JSON fails, so it ends
                // in the invalid-response branch.
                String body = response.body() != null ? response.body().string() : "";
                try {
                    JSONObject j = new JSONObject(body);
                    // Only the exact status ativo unlocks. Any other value, or none, falls through
                    // to the blocked branch with the server's mensagem, or an empty reason if
                    // there is none.
                    if ("ativo".equals(j.optString("status"))) {
                        JSONArray servidores = j.optJSONArray("servidores");
                        if (servidores != null) {
                            // The whole array is kept as JSON text. Only the first entry's dns,
                            // user, password and server name go to the database, and an empty
                            // array saves nothing there.
                            prefs.edit().putString("servidores_json", servidores.toString()).apply();
                            JSONObject s = servidores.optJSONObject(0);
                            if (s != null) {
                                new DatabaseHelper(MainActivity.this).salvarConfiguracoes(s.optString("dns"),
                                        s.optString("usuario"), s.optString("senha"), s.optString("nome_servidor"));
                            }
                        }
                        // The state is recorded before the UI switches. An active answer without
                        // servidores still unlocks, with no configuration saved.
                        AccessGuard.markAllowed(MainActivity.this);
                        String vencimento = j.optString("vencimento", "");
                        runOnUiThread(() -> mostrarConteudo(vencimento));
                        return;
                    }
                    AccessGuard.markBlocked(MainActivity.this, j.optString("mensagem", ""));
                } catch (Exception e) {
                    AccessGuard.markBlocked(MainActivity.this, "Resposta invalida do servidor de ativacao.");
                }
                // Both the blocked status and the parse failure reach this line. The reason shown
                // is read back from AccessGuard rather than passed directly.
                runOnUiThread(() -> mostrarAtivacao(AccessGuard.getBlockReason(MainActivity.this)));
            }
        });
    }

    private void mostrarAtivacao(String motivo) {
        txtStatus.setText(motivo);
        layoutAtivacao.setVisibility(View.VISIBLE);
        layoutConteudoPrincipal.setVisibility(View.GONE);
    }

    private void mostrarConteudo(String vencimento) {
        txtVencimento.setText("Vencimento: " + vencimento);
        layoutAtivacao.setVisibility(View.GONE);
        layoutConteudoPrincipal.setVisibility(View.VISIBLE);
    }
}
