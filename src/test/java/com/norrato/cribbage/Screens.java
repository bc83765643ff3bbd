package com.norrato.cribbage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.norrato.cribbage.model.Card;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do on the app's screens: wait while the main looper runs, answer dialogs, pick rows, play cards. */
public class Screens {
    static final int[] YOUR_CARDS = {R.id.your_card1, R.id.your_card2, R.id.your_card3, R.id.your_card4, R.id.your_card5, R.id.your_card6};

    /** Waits up to 40 s for the condition, the main looper running with its clock kept to real time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top. */
    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A dialog's message, or null when it has none. */
    static String message(Dialog dialog) {
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** A button of the dialog on top; its click is handled on the main looper. */
    static void click(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    /** A row of a list, as a tap on it. */
    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<Card> yourCards(Activity game) {
        return cards(game, YOUR_CARDS);
    }

    static List<Card> playedCards(Activity game) {
        return cards(game, R.id.play_card1, R.id.play_card2, R.id.play_card3, R.id.play_card4, R.id.play_card5, R.id.play_card6,
                R.id.play_card7, R.id.play_card8);
    }

    /** The cards shown in these views. */
    static List<Card> cards(Activity game, int... ids) {
        List<Card> cards = new ArrayList<Card>();
        for (int id : ids) {
            View view = game.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                cards.add((Card) view.getTag());
            }
        }
        return cards;
    }

    /** At the player's turn to play, the first card of the hand that keeps the count to 31. */
    static void playACardThatFits(Activity game) {
        if (text(game, R.id.countText).endsWith("(your play)")) {
            int total = Integer.parseInt(text(game, R.id.countText).split(" ")[1]);
            for (int id : YOUR_CARDS) {
                View view = game.findViewById(id);
                if (view.getVisibility() == View.VISIBLE && ((Card) view.getTag()).getValue() + total <= 31) {
                    view.performClick();
                    break;
                }
            }
        }
    }
}
