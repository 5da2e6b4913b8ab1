/*
 * Unit tests for AdultContentHelper.isAdult. Each listed name must match whatever its accents or
 * letter case, while ordinary names, null and the empty string must not.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The name rule behind the parental PIN, refused favourites and the history filter. */
public class AdultContentHelperTest {

    @Test
    public void namesWithAdultTermsMatchAccentAndCaseFree() {
        for (String n : new String[]{"Adultos XXX", "Canal Adulto", "ADULT Movies", "Filmes +18", "18+ Noite",
                "🔞 Especial", "Pornô", "Eróticos", "Privé", "Canal HOT", "Sexo e Cia", "Playboy TV", "Nudes", "Hentai"})
            assertTrue(n, AdultContentHelper.isAdult(n));
    }

    @Test
    public void ordinaryNamesAndShortTermsInsideWordsDoNotMatch() {
        // Hotel, Shotgun and Sexta hold short terms inside longer words, and these must not count.
        // String.valueOf gives the null case a printable message.
        for (String n : new String[]{"Esportes", "Notícias", "Hotel Transilvânia", "Shotgun", "Sexta Sem Censura",
                "Telecine Action HD", "Globo SP HD", "", null})
            assertFalse(String.valueOf(n), AdultContentHelper.isAdult(n));
    }
}
