/*
 * Robolectric tests for DatabaseHelper's watch history, favourites, progress and series handling,
 * with every row filed under a server address. Each test saves rows through the save helper, which
 * spaces them apart in time so that ordering by access time is predictable, then reads them back
 * by type and server. The adult category ids kept by AdultContentHelper are shared state, so they
 * are cleared before and after each test. The legacy test also clears the smartview_db_fixes
 * preferences so that a new helper repeats its one-time repair.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Server address the rows are filed under. Rows saved with another address must not show up in
     * queries made with this one.
     */
    private static final String DNS = "http://127.0.0.1:1";
    private DatabaseHelper db;

    @Before
    public void setUp() {
        AdultContentHelper.clearAdultCategories();
        db = new DatabaseHelper(TestSupport.app());
    }

    @After
    public void tearDown() {
        AdultContentHelper.clearAdultCategories();
    }

    @Test
    public void historyListsStartedItemsNewestFirstPerServerAndSkipsAdultCategories() {
        save("1001", "Missão Final", 5000, 10000, "filme", null, null, "10");
        save("1002", "Corrida Mortal", 0, 10000, "filme", null, null, "10");
        save("1003", "O Último Resgate", 7000, 10000, "filme", null, null, "10");
        AdultContentHelper.addAdultCategoryId("99");
        save("1009", "Adulto", 7000, 10000, "filme", null, null, "99");
        db.salvarProgresso("1004", "Outro servidor", "", 5000, 10000, "filme", null, "VOD", "http://outro", "10");

        // Only started items appear, newest first. 1002 has no progress, 1009 sits in adult
        // category 99, and 1004 belongs to another server.
        assertEquals(Arrays.asList("O Último Resgate", "Missão Final"), names(db.buscarItensPorTipo("filme", DNS)));
        assertEquals(7000, db.buscarTempo("1003", DNS));
        // The adult item has no stored time to resume from.
        assertEquals(0, db.buscarTempo("1009", DNS));
    }

    @Test
    public void favouriteTogglesAndSurvivesProgressSaves() {
        Canal filme = new Canal("filme", "Missão Final", "capa.png", "1001");
        db.alternarFavorito(filme, "filme", DNS);
        assertTrue(db.isFavorito("1001", DNS));
        // Marking a favourite does not add a history entry by itself.
        assertTrue(db.buscarItensPorTipo("filme", DNS).isEmpty());
        save("1001", "Missão Final", 5000, 10000, "filme", null, null, "10");
        assertEquals(Arrays.asList("Missão Final"), names(db.buscarFavoritos("filme", DNS)));
        // Favourites are kept per server as well.
        assertFalse(db.isFavorito("1001", "http://outro"));
        db.alternarFavorito(filme, "filme", DNS);
        assertTrue(db.buscarFavoritos("filme", DNS).isEmpty());

        db.alternarFavorito(new Canal("serie", "Fronteira Norte", "", "2001"), "serie", DNS);
        // Saving an episode must not duplicate the series favourite, which keeps the series id
        // 2001.
        save("3001", "Fronteira Norte - S01E01", 5000, 10000, "serie", "2001", "Fronteira Norte", "20");
        List<Canal> series = db.buscarFavoritos("serie", DNS);
        assertEquals(1, series.size());
        assertEquals("2001", series.get(0).getStreamId());
    }

    @Test
    public void progressPercentageRoundsDownWithoutOverflow() {
        // 999 of 1000 is 99.9 percent, rounded down to 99. 30000000 times 100 is 3000000000, past
        // the int maximum of 2147483647, yet the result must be 50. A total of 0 and an unknown id
        // both give 0.
        save("1", "a", 999, 1000, "filme", null, null, "10");
        save("2", "b", 30000000, 60000000, "filme", null, null, "10");
        save("3", "c", 5000, 0, "filme", null, null, "10");
        assertEquals(99, db.buscarPercentualProgresso("1", DNS));
        assertEquals(50, db.buscarPercentualProgresso("2", DNS));
        assertEquals(0, db.buscarPercentualProgresso("3", DNS));
        assertEquals(0, db.buscarPercentualProgresso("404", DNS));
    }

    @Test
    public void seriesHistoryGroupsEpisodesUnderTheSeriesNameAndLastEpisode() {
        save("3001", "Fronteira Norte - S01E01", 5000, 10000, "serie", "2001", "Fronteira Norte", "20");
        save("3101", "Vizinhos - S01E01", 5000, 10000, "serie", "2002", "Vizinhos Barulhentos", "21");
        save("3002", "Fronteira Norte - S01E02", 2000, 10000, "serie", "2001", "Fronteira Norte", "20");

        List<Canal> series = db.buscarItensPorTipo("serie", DNS);
        // Episodes group under their series name. Fronteira Norte leads because 3002 was saved
        // last, and its row carries the series id.
        assertEquals(Arrays.asList("Fronteira Norte", "Vizinhos Barulhentos"), names(series));
        assertEquals("2001", series.get(0).getStreamId());
        assertEquals("3002", db.buscarUltimoEpisodioDaSerie("2001", DNS));
        assertEquals("Fronteira Norte - S01E02", db.buscarNomeUltimoEpisodioAssistido("2001", DNS));

        // The new name is trimmed before it replaces the stored one, and the logo is replaced as
        // well.
        db.atualizarMetadadosSerie("2001", DNS, " Fronteira Norte (2023) ", "nova.jpg");
        assertEquals("Fronteira Norte (2023)", db.buscarItensPorTipo("serie", DNS).get(0).getNome());
        assertEquals("nova.jpg", db.buscarItensPorTipo("serie", DNS).get(0).getLogo());
    }

    @Test
    public void legacyRowsGetTheirSeriesNameOnce() {
        SQLiteDatabase w = db.getWritableDatabase();
        // Raw rows in the legacy shape, with access times 1, 3 and 2. The series row has no
        // id_serie, row 3001 holds its episode name as the series name, and row 3101 has no series
        // name at all.
        String insert = "INSERT INTO historico (stream_id, nome, nome_serie, tipo, id_serie, dns, data_acesso, progresso, total)"
                + " VALUES (?, ?, ?, 'serie', ?, ?, ?, 5000, 10000)";
        w.execSQL(insert, new Object[]{"2001", "Fronteira Norte", null, "", DNS, 1});
        w.execSQL(insert, new Object[]{"3001", "Fronteira Norte - S01E01", "Fronteira Norte - S01E01", "2001", DNS, 3});
        w.execSQL(insert, new Object[]{"3101", "Vizinhos - S01E01", null, "2002", DNS, 2});
        // Clearing the marker preferences makes the next helper run its repair again.
        fixes().edit().clear().commit();

        new DatabaseHelper(TestSupport.app());
        // The repair gives 3001 the name of its series row. 3101 has no series row, so it gets its
        // own episode name.
        assertEquals(Arrays.asList("Fronteira Norte", "Vizinhos - S01E01"), names(db.buscarItensPorTipo("serie", DNS)));

        // With the marker now set, a second helper leaves the nulled row alone, and the listing
        // falls back to the episode name.
        w.execSQL("UPDATE historico SET nome_serie = NULL WHERE stream_id = '3001'");
        new DatabaseHelper(TestSupport.app());
        assertEquals("Fronteira Norte - S01E01", db.buscarItensPorTipo("serie", DNS).get(0).getNome());
    }

    private void save(String id, String nome, long pos, long total, String tipo, String idSerie, String nomeSerie, String cat) {
        try {
            Thread.sleep(3); // data_acesso is wall-clock milliseconds: keep the order
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        db.salvarProgresso(id, nome, "", pos, total, tipo, idSerie, nomeSerie, DNS, cat);
    }

    private static android.content.SharedPreferences fixes() {
        return TestSupport.app().getSharedPreferences("smartview_db_fixes", Context.MODE_PRIVATE);
    }

    private static List<String> names(List<Canal> list) {
        List<String> out = new ArrayList<>();
        for (Canal c : list) out.add(c.getNome());
        return out;
    }
}
