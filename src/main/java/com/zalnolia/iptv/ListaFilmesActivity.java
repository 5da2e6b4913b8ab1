/*
 * Loads movie categories from the server's get_vod_categories action and shows them in a
 * RecyclerView. When the database has matching content for this server, two local entries go above
 * the server list: favourites under id "-2" and in-progress movies under "continuar". The database
 * checks run on the network thread inside onResponse, before the list is handed to the UI thread.
 * Tapping any entry opens FilmesActivity with the server, credentials and category id and name,
 * with no adult check here. Network, HTTP and parse errors all go to onFailure.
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

public class ListaFilmesActivity extends AppCompatActivity {
    private RecyclerView recycler;
    private ProgressBar loading;
    private String dns, user, pass;
    private CategoriaAdapter adapter;
    private List<Categoria> listaCategorias = new ArrayList<>();
    /**
     * Used only to decide whether the two local entries appear.
     */
    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_filmes);

        db = new DatabaseHelper(this);

        loading = findViewById(R.id.loadingFilmesCat);
        recycler = findViewById(R.id.recyclerCategoriasFilmes);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        dns = getIntent().getStringExtra("dns");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");

        buscarCategoriasFilmes();
    }

    private void buscarCategoriasFilmes() {
        if (loading != null) loading.setVisibility(View.VISIBLE);

        // A trailing slash is removed so the query path joins without a double slash.
        String baseUrl = (dns != null && dns.endsWith("/")) ? dns.substring(0, dns.length() - 1) : dns;
        String url = baseUrl + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_vod_categories";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    if (loading != null) loading.setVisibility(View.GONE);
                    Toast.makeText(ListaFilmesActivity.this, "Erro ao carregar categorias", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String jsonData = response.body().string();
                        JSONArray array = new JSONArray(jsonData);
                        // The array is parsed before this, so a response that is not a JSON array
                        // shows no local entries either.
                        listaCategorias.clear();

                        // 1. Categoria de Favoritos (FIXA no topo)
                        if (db.buscarFavoritos("filme", dns).size() > 0) {
                            // The ids "-2" and "continuar" mark local lists, under the names
                            // FilmesActivity uses. It receives them as cat_id like server ids.
                            listaCategorias.add(new Categoria("-2", "❤️ MEUS FAVORITOS"));
                        }

                        // 2. Categoria de Continuar Assistindo
                        if (db.buscarItensPorTipo("filme", dns).size() > 0) {
                            // Added when any "filme" progress item exists for this server; the
                            // order is favourites, then continue, then server categories, e.g.
                            // favourites but no progress puts "-2" first, followed by the server's
                            // list.
                            listaCategorias.add(new Categoria("continuar", "⭐ CONTINUAR ASSISTINDO"));
                        }

                        // 3. Categorias normais do servidor
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // getString throws on a missing id or name, so one bad entry sends the
                            // whole load to onFailure.
                            listaCategorias.add(new Categoria(obj.getString("category_id"), obj.getString("category_name")));
                        }

                        runOnUiThread(() -> {
                            if (loading != null) loading.setVisibility(View.GONE);
                            // Local and server entries open the same activity; only the cat_id
                            // value tells them apart.
                            adapter = new CategoriaAdapter(listaCategorias, categoria -> {
                                Intent it = new Intent(ListaFilmesActivity.this, FilmesActivity.class);
                                it.putExtra("dns", dns);
                                it.putExtra("user", user);
                                it.putExtra("pass", pass);
                                it.putExtra("cat_id", categoria.getId());
                                it.putExtra("cat_nome", categoria.getNome());
                                startActivity(it);
                            });
                            recycler.setAdapter(adapter);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors show the same toast as network failures; onFailure moves
                        // its UI work to the main thread.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    // The body is closed before the status is reported, e.g. a 500 becomes
                    // IOException("HTTP 500").
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }
}
