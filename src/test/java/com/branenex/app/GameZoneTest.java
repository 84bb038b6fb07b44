/*
 * Plays the number game of society 3 once and checks the score sent for it. The dashboard route is
 * replaced so the signed-in user belongs to society 3 with flat 31, not society 1, which checks
 * that the game is reached through that society. Game 1's GET answer supplies the ranks shown
 * before play, and the POST answers with the same game.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GameZoneTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Test
    public void aFinishedGamesScoreIsPostedToItsSocietysGame() {
        // Both GET and POST of game 1 answer with global rank 9 and society rank 2.
        server.on("rest/societies/0/dashboard/mobile", "{\"userId\":1,\"societyId\":3,\"flatId\":31,\"flatNo\":\"C-301\",\"saveSociety\":true,\"society\":{\"id\":3,\"name\":\"Hill Crest\"},"
                        + "\"permissions\":{\"memberType\":\"Resident\",\"permissions\":{\"societyId\":3,\"memberType\":\"Resident\"},\"features\":{}}}")
                .on("GET rest/societies/3/games/1", "{\"id\":1,\"name\":\"Fastest Fifty\",\"scoringType\":1,\"userGlobalScore\":30000,\"userSocietyRank\":2,\"userGlobalRank\":9}")
                .on("POST rest/societies/3/games/1", "{\"id\":1,\"name\":\"Fastest Fifty\",\"scoringType\":1,\"userGlobalScore\":30000,\"userSocietyRank\":2,\"userGlobalRank\":9}");
        app.signInToDashboard();
        GameZoneActivity games = (GameZoneActivity) app.openDrawer(R.id.nav_games);
        app.tap(android.R.id.button1);
        View game = games.findViewById(R.id.fragmentHost);
        TextView rank = game.findViewById(android.R.id.text2);
        // Waits for the ranks to load; "Global Rank: 9, Society Rank: 2" comes from userGlobalRank
        // 9 and userSocietyRank 2.
        app.waitFor(() -> rank.getText().length() > 0);
        assertEquals("Global Rank: 9, Society Rank: 2", rank.getText().toString());

        ViewGroup board = game.findViewById(android.R.id.list);
        // For each number from 1 to 50, scans the board for the cell showing it and clicks that
        // cell. Cells are therefore hit in ascending order wherever they sit, and break stops at
        // the first match.
        for (int number = 1; number <= 50; number++)
            for (int i = 0; i < board.getChildCount(); i++)
                if (String.valueOf(number).contentEquals(((TextView) board.getChildAt(i)).getText())) {
                    board.getChildAt(i).performClick();
                    break;
                }
        app.waitFor(() -> !server.sent("POST", "rest/societies/3/games/1").isEmpty());

        RecordedRequest posted = server.sent("POST", "rest/societies/3/games/1").get(0);
        String body = posted.getBody().readUtf8();
        // The body must name game 1 and society 3 and carry a score field; the score's value is
        // not checked.
        assertTrue(body, body.contains("\"gameId\":1") && body.contains("\"societyId\":3") && body.contains("\"score\":"));
    }
}
