package com.valtetor.soodexgame.game;

import java.util.ArrayList;

/**
 * The words hidden on a board, in the order they were placed.
 */
public class WordCollection {
    private ArrayList<Word> words = new ArrayList<>();

    public WordCollection() {
    }

    // reads what encode wrote: the words' own encodings joined by ';'
    public WordCollection(String encodedWords) {
        // A null or empty string gives an empty collection, which is also what encode writes for
        // no words.
        if (encodedWords == null || encodedWords.length() == 0) return;
        // Each word's own encoding must not contain ';', since that splits the words.
        for (String encodedWord : encodedWords.split(";")) words.add(new Word(encodedWord));
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(words.get(i).encode());
        }
        return sb.toString();
    }

    /**
     * Adds a placed word. Practice lists show every word from the start; in adventure games the
     * Word-O-Matic reveals them one by one.
     */
    public void addWord(String text, int value, String positions, boolean isPractice) {
        // isPractice becomes the word's revealed flag.
        words.add(new Word(text, value, positions, isPractice));
    }

    public int size() {
        return words.size();
    }

    public Word get(int index) {
        return words.get(index);
    }

    public String[] getWordTexts() {
        String[] texts = new String[words.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = words.get(i).getText();
        return texts;
    }

    public int getScoredCount() {
        int count = 0;
        // Found bonus words count here too, although getScore gives them no points.
        for (Word w : words) if (w.isFound()) count++;
        return count;
    }

    public int getScore() {
        int score = 0;
        for (Word w : words) score += w.getScore();
        return score;
    }

    public int getBonusTime() {
        int bonusTime = 0;
        for (Word w : words) bonusTime += w.getBonusTime();
        return bonusTime;
    }

    /**
     * These are the words the list does not show yet.
     */
    public int getUnrevealedCount() {
        int count = 0;
        for (Word w : words) if (!w.isRevealed()) count++;
        return count;
    }

    public void reveal(int index) {
        // The index must be 0 to size()-1, otherwise get throws IndexOutOfBoundsException.
        words.get(index).setRevealed(true);
    }
}
