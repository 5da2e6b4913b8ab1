/*
 * Loads live-TV categories from the server's get_live_categories action and shows them in a
 * RecyclerView once parsing finishes. During parsing it rebuilds AdultContentHelper's adult
 * category ids, flagging an entry when is_adult is 1, as a string or a number, or when its name
 * matches AdultContentHelper.isAdult. Tapping a category opens CanaisActivity with the server,
 * credentials and category; adult categories first go through AdultContentHelper.pedirSenha.
 * Network, HTTP and parse errors all end in onFailure, which hides the spinner and shows a toast.
 */
package com.zalnolia.iptv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalnolia.iptv.QueryEncoding.encode;

public class ListaCanaisActivity extends AppCompatActivity {

    private RecyclerView recycler;
    private ProgressBar loading;
    private String dns, user, pass;
    private CategoriaAdapter adapter;
    /**
     * Filled on the network thread, then handed by reference to the adapter on the UI thread;
     * cleared at the start of each parse.
     */
    private List<Categoria> listaCategorias = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_canais);
        loading = findViewById(R.id.loading);
        recycler = findViewById(R.id.recyclerCategorias);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        dns = getIntent().getStringExtra("dns");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");

        buscarCategorias();
    }

    private void buscarCategorias() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
        // A trailing slash is removed so the query path joins without a double slash.
        String baseUrl = (dns != null && dns.endsWith("/")) ? dns.substring(0, dns.length() - 1) : dns;
        String url = baseUrl + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_live_categories";
        // A new client for each load, using OkHttp's default timeouts and resolver.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    if (loading != null) loading.setVisibility(View.GONE);
                    Toast.makeText(ListaCanaisActivity.this, "Erro ao conectar ao servidor IPTV", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String jsonData = response.body().string();
                        JSONArray array = new JSONArray(jsonData);
                        // Both the list and the adult ids are reset before the loop, so the adult
                        // set reflects only this response; if parsing stops midway, it holds only
                        // the ids seen before that.
                        listaCategorias.clear();
                        AdultContentHelper.clearAdultCategories();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // getString throws when a field is missing, so one bad entry drops the
                            // whole list. The catch then hides the spinner and shows the error.
                            String id = obj.getString("category_id");
                            String name = obj.getString("category_name");
                            listaCategorias.add(new Categoria(id, name));
                            // optString and optInt together accept is_adult as the string "1" or
                            // the number 1; the name check catches categories the server does not
                            // flag.
                            if ("1".equals(obj.optString("is_adult")) || obj.optInt("is_adult", 0) == 1 || AdultContentHelper.isAdult(name)) {
                                AdultContentHelper.addAdultCategoryId(id);
                            }
                        }

                        runOnUiThread(() -> {
                            if (loading != null) loading.setVisibility(View.GONE);
                            adapter = new CategoriaAdapter(listaCategorias, categoria -> {
                                Runnable abrir = () -> {
                                    Intent it = new Intent(ListaCanaisActivity.this, CanaisActivity.class);
                                    it.putExtra("dns", dns);
                                    it.putExtra("user", user);
                                    it.putExtra("pass", pass);
                                    it.putExtra("cat_id", categoria.getId());
                                    it.putExtra("cat_nome", categoria.getNome());
                                    startActivity(it);
                                };
                                // Name and registered id are checked again on each tap; adult
                                // categories open only through the callback passed to pedirSenha.
                                if (AdultContentHelper.isAdult(categoria.getNome()) || AdultContentHelper.isAdultCategory(categoria.getId())) {
                                    AdultContentHelper.pedirSenha(ListaCanaisActivity.this, abrir);
                                } else {
                                    abrir.run();
                                }
                            });
                            recycler.setAdapter(adapter);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors reuse the network-failure path; onFailure is called on this
                        // background thread and moves its own UI work to the main thread.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    // The body is closed before the status is reported, e.g. a 404 becomes
                    // IOException("HTTP 404") and shows the same toast.
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }
}
