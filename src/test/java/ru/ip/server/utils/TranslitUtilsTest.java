/*
 * Checks transliteration of Russian letters into Latin ones, keeping each letter's case. Other
 * characters pass through unchanged, and null gives null.
 */
package ru.ip.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TranslitUtilsTest {

    @Test
    public void russianLettersBecomeLatinAndOtherCharactersStay() {
        // Щ becomes Shch, and ё becomes a plain e.
        assertEquals("Shchuka i ezh 1", TranslitUtils.toTranslit("Щука и ёж 1"));
        // The hard sign is dropped.
        assertEquals("Obyavlenie", TranslitUtils.toTranslit("Объявление"));
        // Only the first Latin letter of an upper-case letter is capital: Ж gives Zh, not ZH.
        assertEquals("ZhURNAL khimii", TranslitUtils.toTranslit("ЖУРНАЛ химии"));
        assertEquals("Yuliya, Tsvetkova & Chaykina", TranslitUtils.toTranslit("Юлия, Цветкова & Чайкина"));
        assertEquals("ws-Demo_2", TranslitUtils.toTranslit("ws-Demo_2"));
        assertNull(TranslitUtils.toTranslit(null));
    }
}
