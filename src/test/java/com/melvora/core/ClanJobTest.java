/*
 * Checks clan founding through chat commands. One player founds a clan and the list shows its name
 * and tag. A second player is refused a name that differs only in case, and then a one-letter
 * name.
 */
package com.melvora.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ClanJobTest {
    @Test
    void foundsAClanThatTheListShowsAndRefusesBadOrTakenNames() {
        Boot.run("login alice", "login bob");
        assertEquals(List.of("[alice] message: SUCCESS"), Boot.messages("alice /championscore clan create Alpha ALP"));
        List<String> list = Boot.messages("alice /championscore clan list");
        assertTrue(list.size() == 1 && list.get(0).contains("name=Alpha") && list.get(0).contains("tag=ALP"), list.toString());

        assertEquals(List.of("[bob] message: NAME_TAKEN"), Boot.messages("bob /championscore clan create alpha BOB"));
        // A one-character name gets INVALID_NAME, so names need more than one character.
        assertEquals(List.of("[bob] message: INVALID_NAME"), Boot.messages("bob /championscore clan create A BOB"));
    }
}
