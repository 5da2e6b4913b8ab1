/*
 * Stores the app's SQLite data: watch history and favorites in one table keyed by stream id plus
 * server (dns), and a single saved login. Series episodes point at their series through id_serie
 * and carry the series title in nome_serie. The constructor opens the database at once, so
 * creation or upgrade runs first, then a column check and a one-time repair of series names whose
 * done-flag lives in shared preferences. salvarProgresso and alternarFavorito write rows, the
 * busca methods read them back as Canal lists, and AdultContentHelper filters adult items both
 * when writing and when reading.
 */
package com.zalnolia.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "smartview.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number on an existing
     * database.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Preferences file and flag that record whether the legacy nome_serie repair has already run.
     */
    private static final String PREFS_DB_FIX = "smartview_db_fixes";
    private static final String KEY_FIX_NOME_SERIE_V1 = "fix_nome_serie_v1";

    /**
     * Kept as the application context so the helper does not hold on to a shorter-lived context.
     */
    private final Context appContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
        // Runs before any public method, and the open it does triggers onCreate or onUpgrade
        // first.
        inicializarAutocorrecao();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key gives the same stream on two servers two separate rows, and an insert
        // with CONFLICT_REPLACE on the same pair replaces the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS historico (stream_id TEXT, nome TEXT, nome_serie TEXT, capa TEXT, progresso INTEGER, total INTEGER, tipo TEXT, id_serie TEXT, favorito INTEGER DEFAULT 0, data_acesso LONG, dns TEXT, is_adult INTEGER DEFAULT 0, category_id TEXT, PRIMARY KEY (stream_id, dns))");
        db.execSQL("CREATE TABLE IF NOT EXISTS login_pref (id INTEGER PRIMARY KEY, dns TEXT, user TEXT, pass TEXT, server_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is a separate if, so a database at version 2 runs every later step in order;
        // login_pref made here has no server_name until the version 6 step adds it.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS login_pref (id INTEGER PRIMARY KEY, dns TEXT, user TEXT, pass TEXT)");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE historico ADD COLUMN dns TEXT");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE historico ADD COLUMN is_adult INTEGER DEFAULT 0");
        }
        if (oldVersion < 6) {
            // SQLite rejects adding a column that already exists, and this catch lets the upgrade
            // go on in that case.
            try {
                db.execSQL("ALTER TABLE login_pref ADD COLUMN server_name TEXT");
            } catch (Exception ignored) {
            }
        }
        if (oldVersion < 7) {
            try {
                db.execSQL("ALTER TABLE historico ADD COLUMN category_id TEXT");
            } catch (Exception ignored) {
            }
        }
        if (oldVersion < 8) {
            try {
                db.execSQL("ALTER TABLE historico ADD COLUMN nome_serie TEXT");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every error is swallowed, so building the helper never fails because of this check or the
     * repair.
     */
    private void inicializarAutocorrecao() {
        try {
            SQLiteDatabase db = super.getWritableDatabase();
            garantirEstruturaHistorico(db);
            executarCorrecaoLegadaUmaVez(db);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds nome_serie whatever the stored version says, in case the table still lacks the column.
     */
    private void garantirEstruturaHistorico(SQLiteDatabase db) {
        if (!colunaExiste(db, "historico", "nome_serie")) {
            try {
                db.execSQL("ALTER TABLE historico ADD COLUMN nome_serie TEXT");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The first UPDATE gives each series episode that has an id_serie and a blank nome_serie, or
     * one equal to its own name, the name of the newest series row on the same server whose
     * stream_id is that id_serie; the second fills any that remain blank with the episode's own
     * name. For example, an episode "Ep 3" with id_serie "77" becomes "Show" when row "77" is
     * named "Show"; with no such row the subquery gives NULL and the second step sets "Ep 3".
     */
    private void executarCorrecaoLegadaUmaVez(SQLiteDatabase db) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_DB_FIX, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_FIX_NOME_SERIE_V1, false)) return;

        db.beginTransaction();
        try {
            db.execSQL("UPDATE historico " +
                    "SET nome_serie = (" +
                    "  SELECT raiz.nome " +
                    "  FROM historico raiz " +
                    "  WHERE raiz.stream_id = historico.id_serie " +
                    "    AND raiz.dns = historico.dns " +
                    "    AND raiz.tipo = 'serie' " +
                    "  ORDER BY raiz.data_acesso DESC LIMIT 1" +
                    ") " +
                    "WHERE tipo = 'serie' " +
                    "  AND id_serie IS NOT NULL " +
                    "  AND TRIM(id_serie) <> '' " +
                    "  AND (nome_serie IS NULL OR TRIM(nome_serie) = '' OR nome_serie = nome)");

            db.execSQL("UPDATE historico " +
                    "SET nome_serie = nome " +
                    "WHERE tipo = 'serie' " +
                    "  AND (nome_serie IS NULL OR TRIM(nome_serie) = '')");

            // The flag is written only after the transaction is marked successful, so if either
            // UPDATE throws, the repair runs again the next time the helper is built.
            db.setTransactionSuccessful();
            prefs.edit().putBoolean(KEY_FIX_NOME_SERIE_V1, true).apply();
        } finally {
            db.endTransaction();
        }
    }

    private boolean colunaExiste(SQLiteDatabase db, String tabela, String coluna) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + tabela + ")", null);
            int idxNome = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (idxNome >= 0 && coluna.equalsIgnoreCase(c.getString(idxNome))) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Takes the episode row with the newest data_acesso for this series and server, and returns ""
     * when there is none.
     */
    public String buscarNomeUltimoEpisodioAssistido(String idSerie, String dns) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String nomeEpisodio = "";
        try {
            String sql = "SELECT nome FROM historico WHERE id_serie = ? AND dns = ? ORDER BY data_acesso DESC LIMIT 1";
            cursor = db.rawQuery(sql, new String[]{idSerie, dns});
            if (cursor != null && cursor.moveToFirst()) {
                nomeEpisodio = cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return nomeEpisodio;
    }

    /**
     * Rebuilds a Canal from the saved type, name, cover and stream id, or returns null when the
     * pair is not stored.
     */
    public Canal buscarCanalPorId(String streamId, String dns) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("historico", null, "stream_id=? AND dns=?", new String[]{streamId, dns}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String tipo = cursor.getString(cursor.getColumnIndexOrThrow("tipo"));
                String nome = cursor.getString(cursor.getColumnIndexOrThrow("nome"));
                String urlLogo = cursor.getString(cursor.getColumnIndexOrThrow("capa"));
                String id = cursor.getString(cursor.getColumnIndexOrThrow("stream_id"));
                return new Canal(tipo, nome, urlLogo, id);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Updates every series row on this server that belongs to the series (id_serie) or is the
     * series row itself (stream_id). Blank arguments are left out and values are trimmed, and if
     * neither a name nor a cover is left, nothing is written.
     */
    public void atualizarMetadadosSerie(String serieId, String dns, String nomeSerie, String capa) {
        if (serieId == null || serieId.trim().isEmpty()) return;
        if (dns == null || dns.trim().isEmpty()) return;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        if (nomeSerie != null && !nomeSerie.trim().isEmpty()) values.put("nome_serie", nomeSerie.trim());
        if (capa != null && !capa.trim().isEmpty()) values.put("capa", capa.trim());

        if (values.size() == 0) return;

        db.update("historico",
                values,
                "tipo='serie' AND dns=? AND (id_serie=? OR stream_id=?)",
                new String[]{dns, serieId, serieId});
    }

    /**
     * Same lookup as buscarNomeUltimoEpisodioAssistido but returns the episode's stream_id, or ""
     * when none is stored.
     */
    public String buscarUltimoEpisodioDaSerie(String idSerie, String dns) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String ultimoEpisodioId = "";
        try {
            String sql = "SELECT stream_id FROM historico WHERE id_serie = ? AND dns = ? ORDER BY data_acesso DESC LIMIT 1";
            cursor = db.rawQuery(sql, new String[]{idSerie, dns});
            if (cursor != null && cursor.moveToFirst()) {
                ultimoEpisodioId = cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ultimoEpisodioId;
    }

    /**
     * Returns the stored progresso for the pair, or 0 when no row exists.
     */
    public int buscarTempo(String streamId, String dns) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int tempo = 0;
        try {
            cursor = db.query("historico", new String[]{"progresso"}, "stream_id=? AND dns=?", new String[]{streamId, dns}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) tempo = cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
        return tempo;
    }

    /**
     * The fixed id 1 together with CONFLICT_REPLACE keeps at most one login row, and each save
     * overwrites it.
     */
    public void salvarConfiguracoes(String dns, String user, String pass, String serverName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("dns", dns);
        values.put("user", user);
        values.put("pass", pass);
        values.put("server_name", serverName);
        db.insertWithOnConflict("login_pref", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns dns, user, pass and server_name in that order, or null when no login has been saved.
     */
    public String[] buscarConfiguracoes() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT dns, user, pass, server_name FROM login_pref WHERE id = 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                return new String[]{
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3)
                };
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Writes nothing for adult items: the category, the stream id checked as a category, the
     * series name, or the name of a live channel.
     */
    public void salvarProgresso(String streamId, String nome, String capa, long progresso, long total, String tipo, String idSerie, String nomeSerie, String dns, String categoryId) {
        boolean categoriaAdulta = AdultContentHelper.isAdultCategory(categoryId);
        boolean streamAdulto = AdultContentHelper.isAdultCategory(streamId) || AdultContentHelper.isAdult(nomeSerie);
        boolean nomeAdulto = "live".equals(tipo) && AdultContentHelper.isAdult(nome);

        if (categoriaAdulta || streamAdulto || nomeAdulto) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("stream_id", streamId);
        values.put("nome", nome);
        values.put("capa", capa);
        // The long values are narrowed to int, so a value above Integer.MAX_VALUE keeps only its
        // low 32 bits.
        values.put("progresso", (int) progresso);
        values.put("total", (int) total);
        values.put("tipo", tipo);
        values.put("id_serie", idSerie);
        // Items that are not series store their own name as nome_serie.
        values.put("nome_serie", "serie".equals(tipo) ? nomeSerie : nome);
        values.put("data_acesso", System.currentTimeMillis());
        values.put("dns", dns);
        values.put("is_adult", 0);
        values.put("category_id", categoryId);

        // Reads any existing favorito so the update below keeps the flag, and a new row gets the
        // column default of 0.
        Cursor cursor = db.query("historico", new String[]{"favorito"}, "stream_id=? AND dns=?", new String[]{streamId, dns}, null, null, null);
        boolean existe = false;
        if (cursor != null && cursor.moveToFirst()) {
            existe = true;
            values.put("favorito", cursor.getInt(0));
        }
        if (cursor != null) cursor.close();

        if (existe) {
            db.update("historico", values, "stream_id=? AND dns=?", new String[]{streamId, dns});
        } else {
            db.insertWithOnConflict("historico", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * True only when the stored flag is 1, and false when no row exists.
     */
    public boolean isFavorito(String streamId, String dns) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("historico", new String[]{"favorito"}, "stream_id=? AND dns=?", new String[]{streamId, dns}, null, null, null);
        boolean status = false;
        if (cursor != null && cursor.moveToFirst()) status = (cursor.getInt(0) == 1);
        if (cursor != null) cursor.close();
        return status;
    }

    public int buscarPercentualProgresso(String streamId, String dns) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("historico", new String[]{"progresso", "total"}, "stream_id=? AND dns=?", new String[]{streamId, dns}, null, null, null);
        int percentual = 0;
        if (cursor != null && cursor.moveToFirst()) {
            int atual = cursor.getInt(0);
            int total = cursor.getInt(1);
            // Widening to long before multiplying avoids int overflow, and the division floors:
            // 1800 of 3600 gives 50. A total of 0 gives 0.
            if (total > 0) percentual = (int) (((long) atual * 100) / total);
        }
        if (cursor != null) cursor.close();
        return percentual;
    }

    /**
     * Three query shapes. For series, rows are grouped by series key (id_serie, or stream_id when
     * id_serie is empty) and joined back on the newest data_acesso, giving one entry per series.
     * Live rows need no progress, and other types need progresso > 0. LIMIT 30 applies before the
     * category filter, so fewer than 30 can come back.
     */
    public List<Canal> buscarItensPorTipo(String tipo, String dns) {
        List<Canal> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        if ("serie".equals(tipo)) {
            cursor = db.rawQuery(
                    "SELECT h.* FROM historico h " +
                    "INNER JOIN (" +
                    "  SELECT COALESCE(NULLIF(id_serie, ''), stream_id) AS serie_key, MAX(data_acesso) AS max_data " +
                    "  FROM historico " +
                    "  WHERE tipo='serie' AND dns=? AND progresso > 0 AND is_adult=0 " +
                    "  GROUP BY COALESCE(NULLIF(id_serie, ''), stream_id)" +
                    ") ult ON COALESCE(NULLIF(h.id_serie, ''), h.stream_id) = ult.serie_key " +
                    "AND h.data_acesso = ult.max_data " +
                    "WHERE h.tipo='serie' AND h.dns=? AND h.progresso > 0 AND h.is_adult=0 " +
                    "ORDER BY h.data_acesso DESC LIMIT 30",
                    new String[]{dns, dns}
            );
        } else if ("live".equals(tipo)) {
            cursor = db.rawQuery("SELECT * FROM historico WHERE tipo=? AND dns=? AND is_adult=0 ORDER BY data_acesso DESC LIMIT 30", new String[]{tipo, dns});
        } else {
            cursor = db.rawQuery("SELECT * FROM historico WHERE tipo=? AND dns=? AND progresso > 0 AND is_adult=0 ORDER BY data_acesso DESC LIMIT 30", new String[]{tipo, dns});
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String nome = cursor.getString(cursor.getColumnIndexOrThrow("nome"));
                int idxNomeSerie = cursor.getColumnIndex("nome_serie");
                String nomeSerie = idxNomeSerie >= 0 ? cursor.getString(idxNomeSerie) : null;
                String categoryId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
                // A second adult check on the category; continue in a do-while still reaches
                // moveToNext.
                if (AdultContentHelper.isAdultCategory(categoryId)) continue;

                String idReal;
                // For series the returned id is the series id, so the item leads to the series
                // rather than the episode, with stream_id as the fallback.
                if ("serie".equals(tipo)) {
                    idReal = cursor.getString(cursor.getColumnIndexOrThrow("id_serie"));
                    if (idReal == null || idReal.trim().isEmpty()) idReal = cursor.getString(cursor.getColumnIndexOrThrow("stream_id"));
                } else {
                    idReal = cursor.getString(cursor.getColumnIndexOrThrow("stream_id"));
                }

                if ("serie".equals(tipo) && nomeSerie != null && !nomeSerie.trim().isEmpty()) nome = nomeSerie;

                lista.add(new Canal(tipo, nome, cursor.getString(cursor.getColumnIndexOrThrow("capa")), idReal));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return lista;
    }

    /**
     * Flips the flag of an existing row. When no row exists, isFavorito returned false, so a new
     * row is inserted with favorito 1 and the current time. A series also gets its own id as
     * id_serie, so it groups as its own series.
     */
    public void alternarFavorito(Canal canal, String tipo, String dns) {
        if (AdultContentHelper.isAdultCategory(canal.getStreamId())
                || ("live".equals(tipo) && AdultContentHelper.isAdult(canal.getNome()))) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favorito", isFavorito(canal.getStreamId(), dns) ? 0 : 1);
        if ("serie".equals(tipo)) values.put("id_serie", canal.getStreamId());

        int linhas = db.update("historico", values, "stream_id=? AND dns=?", new String[]{canal.getStreamId(), dns});
        if (linhas == 0) {
            values.put("stream_id", canal.getStreamId());
            values.put("nome", canal.getNome());
            values.put("nome_serie", canal.getNome());
            values.put("capa", canal.getLogo());
            values.put("tipo", tipo);
            values.put("dns", dns);
            values.put("is_adult", 0);
            values.put("data_acesso", System.currentTimeMillis());
            db.insert("historico", null, values);
        }
    }

    public List<Canal> buscarFavoritos(String tipo, String dns) {
        List<Canal> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        // For each series key, the favorite row with the highest rowid is kept; the outer WHERE
        // repeats the filters, and a null data_acesso sorts as 0.
        if ("serie".equals(tipo)) {
            String sql = "SELECT * FROM historico WHERE rowid IN (" +
                    "  SELECT MAX(rowid) FROM historico " +
                    "  WHERE tipo='serie' AND favorito=1 AND dns=? AND is_adult=0 " +
                    "  GROUP BY COALESCE(NULLIF(id_serie, ''), stream_id)" +
                    ") AND tipo='serie' AND favorito=1 AND dns=? AND is_adult=0 " +
                    "ORDER BY COALESCE(data_acesso, 0) DESC, rowid DESC";
            cursor = db.rawQuery(sql, new String[]{dns, dns});
        } else {
            cursor = db.rawQuery("SELECT * FROM historico WHERE tipo=? AND favorito=1 AND dns=? AND is_adult=0 ORDER BY data_acesso DESC", new String[]{tipo, dns});
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String nome = cursor.getString(cursor.getColumnIndexOrThrow("nome"));
                int idxNomeSerie = cursor.getColumnIndex("nome_serie");
                String nomeSerie = idxNomeSerie >= 0 ? cursor.getString(idxNomeSerie) : null;
                String categoryId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
                // Same skip as in buscarItensPorTipo; the loop goes on to the next row.
                if (AdultContentHelper.isAdultCategory(categoryId)) continue;

                String idReal;
                if ("serie".equals(tipo)) {
                    idReal = cursor.getString(cursor.getColumnIndexOrThrow("id_serie"));
                    if (idReal == null || idReal.trim().isEmpty()) idReal = cursor.getString(cursor.getColumnIndexOrThrow("stream_id"));
                } else {
                    idReal = cursor.getString(cursor.getColumnIndexOrThrow("stream_id"));
                }

                if ("serie".equals(tipo) && nomeSerie != null && !nomeSerie.trim().isEmpty()) nome = nomeSerie;

                lista.add(new Canal(tipo, nome, cursor.getString(cursor.getColumnIndexOrThrow("capa")), idReal));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return lista;
    }

    /**
     * Deletes this server's non-favorite rows and resets progress and access time on its
     * favorites, which drops them from the non-live history lists that require progresso > 0.
     */
    public void limparHistoricos(String dns) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM historico WHERE favorito = 0 AND dns = ?", new String[]{dns});

        ContentValues values = new ContentValues();
        values.put("progresso", 0);
        values.put("total", 0);
        values.put("data_acesso", 0);
        db.update("historico", values, "favorito = 1 AND dns = ?", new String[]{dns});
    }
}
