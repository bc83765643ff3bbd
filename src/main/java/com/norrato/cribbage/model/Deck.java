/*
 * Holds a 52-card deck as byte ordinals, with topCard marking the next card to deal. shuffle
 * resets to the ordered deck and runs a Fisher–Yates pass. It then reorders the cards by sorting
 * them on random keys from one of two static SeededRandom generators: trueRand, seeded from
 * RemoteSeedGenerator's cache, or rand, seeded by SecureRandomSeedGenerator. Each generator is
 * rebuilt after a week. generateSeed and refreshCacheInBackground read the cache offset and size
 * and queue refills on a one-thread scheduler. setNewDeck(byte[], true) fixes an order that
 * shuffle then keeps, only rewinding topCard.
 */
package com.norrato.cribbage.model;

import android.content.Context;
import android.util.Log;

import com.norrato.cribbage.CryptoUtil;
import com.norrato.cribbage.util.RemoteSeedGenerator;
import com.norrato.cribbage.util.SeededRandom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.uncommons.maths.random.SecureRandomSeedGenerator;
import org.uncommons.maths.random.SeedException;

public class Deck {

    private static final String CRIBBAGE_PRO_DECK = "CribbagePro_Deck";
    /**
     * Number of seed bytes taken from the remote cache for each trueRand reseed.
     */
    private static final int SEED_LENGTH = 32;
    /**
     * One timestamp shared by both generators, so reseeding either one restarts the week for the
     * other as well.
     */
    private static long lastReSeed = 0;

    private static SeededRandom rand = null;
    private static SeededRandom trueRand = null;

    /**
     * re-seed interval, once a week in milliseconds: 1000 * 60 * 60 * 24 * 7
     */
    private static final int RE_SEED_TIME_MS = 1000 * 60 * 60 * 24 * 7;

    /**
     * Orders cards by sort key, reversing the order when ascending is false. Equal keys compare as
     * 0 and keep their relative order in Collections.sort.
     */
    public class CardSortByKey implements Comparator<Card> {
        boolean ascending = true;

        public CardSortByKey(boolean asc) {
            ascending = asc;
        }

        @Override
        public int compare(Card a, Card b) {
            if (ascending) {
                if (a.getSortKey() > b.getSortKey()) {
                    return 1;
                } else if (a.getSortKey() < b.getSortKey()) {

                    return -1;
                } else {
                    return 0;
                }
            } else {
                if (a.getSortKey() < b.getSortKey()) {
                    return 1;
                } else if (a.getSortKey() > b.getSortKey()) {

                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Index of the next card nextCard returns. Positions below it count as dealt.
     */
    private int topCard;

    /**
     * When true, both shuffle methods only rewind topCard and keep the current order.
     */
    private boolean preventShuffling = false;

    /**
     * Serialises the trueRand reseed across threads and Deck instances.
     */
    private static final Lock cacheLock = new ReentrantLock();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final RemoteSeedGenerator mSeedGenerator = new RemoteSeedGenerator();
    /**
     * A permutation of the ordinals 0 to 51, with each card appearing once.
     */
    private byte[] cards;

    /**
     * Build a full array of cards
     */
    public Deck() {
        cards = new byte[52];

        for (int i = 0; i < cards.length; i++) {
            cards[i] = (byte) i;
        }

        topCard = 0;
        preventShuffling = false;
    }

    /**
     * Fisher–Yates: for i from 52 down to 2, it swaps position i-1 with a random index in [0, i).
     * This gives every order an equal chance, given an unbiased generator.
     */
    private void baseShuffle(boolean init) {

        if (preventShuffling) {
            topCard = 0;
            return;
        }

        if (init) {
            setNewDeck();
        }

        Random rnd = new Random();
        for (int i = cards.length; i > 1; i--) {
            // randomize the top card taken to swap out with bottom
            int top = rnd.nextInt(i);

            // swap top card with bottom
            byte temp = cards[top];
            cards[top] = cards[i - 1];
            cards[i - 1] = temp;
        }
    }

    /**
     * Generates a seed from the seed cache and handles the case where the
     * cache does not hold enough seed
     *
     * @throws SeedException if the cache is insufficient
     */
    private static byte[] generateSeed(Context context) throws SeedException {
        byte[] result = null;
        Log.d(CRIBBAGE_PRO_DECK, "Using random seed");
        boolean refresh = false;
        // Holding the generator's monitor keeps the offset check and the seed read together, so
        // two callers cannot both pass the check on the same bytes.
        synchronized (mSeedGenerator) {
            // only do this once per pull
            int curPointer = RemoteSeedGenerator.getCacheOffset();
            int curSize = RemoteSeedGenerator.getCacheSize();

            // The check is >=, so an exact fit also fails. For example, offset 100 with size 132
            // throws even though 32 bytes remain.
            if (curPointer + SEED_LENGTH >= curSize) {
                // schedule a refresh in background and throw the exception for
                // immediate processing
                refreshCacheInBackground(true, context);
                throw new SeedException("Insufficient cache to process seed request.");
            } else {
                // if twice the seed length reaches curSize after read, schedule refresh in background
                curPointer += (SEED_LENGTH * 2);
                if (curPointer >= curSize) {
                    refresh = true;
                }
                result = mSeedGenerator.generateSeed(context, SEED_LENGTH);
            }
        }
        // The refresh is queued outside the synchronized block.
        if (refresh) {
            refreshCacheInBackground(true, context);
        }
        return result;
    }

    private static void refreshCache(Context context) throws IOException {
        // The argument works out to the current offset. For example, size 256 with offset 96 gives
        // rem 160, and 256 - 160 = 96 is passed.
        int rem = RemoteSeedGenerator.getCacheSize() - RemoteSeedGenerator.getCacheOffset();
        mSeedGenerator.refreshCache(RemoteSeedGenerator.getCacheSize() - rem, context);
    }

    /**
     * With force false, a refresh is queued only under the same condition that makes generateSeed
     * throw.
     */
    public static void refreshCacheInBackground(boolean force, final Context context) {
        int curPointer = RemoteSeedGenerator.getCacheOffset();
        int curSize = RemoteSeedGenerator.getCacheSize();

        if (force || (curPointer + SEED_LENGTH >= curSize)) {
            Log.d(CRIBBAGE_PRO_DECK, "Refreshing random cache in background - curOffset:" + curPointer + ":curSize:" + curSize);
            Runnable task = new Runnable() {
                @Override
                public void run() {

                    try {
                        // Failures are printed and dropped, so a failed refill shows only in the
                        // log, and the next seed request may throw again.
                        refreshCache(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

            // Execute after a short delay
            scheduler.schedule(task, 15, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Scans every position, dealt or not, and returns -1 when no byte equals the card's ordinal.
     */
    public int getIndexOfCard(Card find) {
        int res = -1;
        int ord = find.getOrdinal();
        for (int i = 0; i < 52; i++) {
            if (ord == cards[i]) {
                res = i;
                break;
            }
        }
        return res;
    }

    public int getTopCard() {
        return topCard;
    }

    public boolean isPreventShuffling() {
        return preventShuffling;
    }

    /**
     * No bounds check: a 53rd call without a rewind throws ArrayIndexOutOfBoundsException.
     */
    public Card nextCard() {
        return new Card(cards[topCard++]);
    }

    /**
     * Pulls the given card if it has not been dealt yet
     *
     * @param card the card to pull
     * @return null if not found or already dealt
     */
    public Card pullCard(final Card card) {
        for (int i = 0; i < 52; i++) {
            if (card.compareTo(new Card(cards[i])) == 0) {
                if (i >= topCard) {
                    return pullCardAtIndex(i);
                }
                // The card is already dealt, so the scan stops and null is returned.
                break;
            }
        }
        return null;
    }

    /**
     * Function can return a card that has already been dealt
     *
     * @param index position of the card in the deck
     * @return the card swapped to the top and dealt
     */
    public Card pullCardAtIndex(final int index) {
        // Swaps the chosen card into the topCard slot, then deals it. For example, with topCard 5
        // and index 20, the cards at 5 and 20 trade places and topCard becomes 6. With an index
        // below topCard, the undealt card from topCard lands in the dealt region.
        byte temp = cards[index];
        cards[index] = cards[topCard];
        cards[topCard] = temp;
        return nextCard();
    }

    /**
     * Keeps the order, so the same cards are dealt again from the start.
     */
    public void resetDeckPositions() {
        topCard = 0;
    }

    public void setNewDeck() {
        topCard = 0;

        cards = new byte[52];

        for (int i = 0; i < cards.length; i++) {
            cards[i] = (byte) i;
        }

        preventShuffling = false;
    }

    public void shuffle(Context context, boolean true_random) {
        if (preventShuffling) {
            topCard = 0;
            return;
        }

        // Rebuilds the ordered deck first, so the result never depends on an earlier order.
        setNewDeck();
        ArrayList<Card> sorter = new ArrayList<Card>(cards.length);

        boolean failed_sort = false;
        // The key sort below runs on an already permuted deck. When both generators fail, this
        // pass alone decides the order.
        baseShuffle(false);
        if (true_random) {
            try {
                long timeSinceLast = (System.currentTimeMillis() - lastReSeed);

                // re-seed if week has passed
                if (trueRand == null || timeSinceLast > RE_SEED_TIME_MS) {
                    try {
                        cacheLock.lock();
                        // Set before generateSeed. If seeding fails, trueRand stays as it was, and
                        // while it is null the next call tries again.
                        lastReSeed = System.currentTimeMillis();
                        byte[] s = generateSeed(context);
                        trueRand = new SeededRandom(s);
                        failed_sort = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Routes this shuffle to the rand path below.
                        failed_sort = true;
                    } finally {
                        cacheLock.unlock();
                    }
                }

                if (!failed_sort) {
                    for (int i = 0; i < cards.length; i++) {
                        // Gives each card a random double key. Sorting by the keys in a random
                        // direction then reorders the whole deck.
                        sorter.add(new Card(cards[i], trueRand.nextDouble()));
                    }

                    // descending or ascending
                    Collections.sort(sorter, new CardSortByKey(trueRand.nextBoolean()));

                    for (int i = 0; i < cards.length; i++) {
                        cards[i] = (byte) sorter.get(i).getOrdinal();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed_sort = true;
            }
        }

        // Runs when true randomness was not requested or any step of that path threw.
        if (failed_sort || !true_random) {
            failed_sort = false;
            try {
                long curTime = System.currentTimeMillis();
                long timeSinceLast = (curTime - lastReSeed);
                try {
                    // re-seed if week has passed
                    if (rand == null || timeSinceLast > RE_SEED_TIME_MS) {
                        lastReSeed = curTime;
                        // Seeds rand from SecureRandomSeedGenerator, without touching the remote
                        // cache.
                        rand = new SeededRandom(new SecureRandomSeedGenerator());
                        failed_sort = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed_sort = true;
                    // If rand cannot be built, the deck gets one more Fisher–Yates pass, and the
                    // key sort is skipped.
                    baseShuffle(false);
                }

                if (!failed_sort) {
                    for (int i = 0; i < cards.length; i++) {
                        sorter.add(new Card(cards[i], rand.nextDouble()));
                    }

                    // descending or ascending
                    Collections.sort(sorter, new CardSortByKey(rand.nextBoolean()));

                    for (int i = 0; i < cards.length; i++) {
                        cards[i] = (byte) sorter.get(i).getOrdinal();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                baseShuffle(false);
            }
        }
    }

    public String toHexString() {
        return CryptoUtil.toHex(cards, true);
    }

    @Override
    public String toString() {
        return Arrays.toString(Card.fromByteArray(cards));
    }

    /**
     * Copies the first 52 bytes, so later changes to start_deck do not reach the deck. An array
     * shorter than 52 throws. With prevent_shuffle true, this order survives every shuffle call.
     */
    public void setNewDeck(byte[] start_deck, boolean prevent_shuffle) {

        topCard = 0;

        cards = new byte[52];

        System.arraycopy(start_deck, 0, cards, 0, 52);

        preventShuffling = prevent_shuffle;
    }
}
