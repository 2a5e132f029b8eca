package com.valtetor.soodexgame.game;

/**
 * A hidden word of a board: its text, its value (the word's points; negative for the bonus words
 * a CATEGORY level hides besides its own), where it lies ("startRow:startCol:endRow:endCol") and
 * whether the player has found it or the list shows it.
 */
public class Word {
    private String text;
    private int value;
    private String positions;
    private boolean found;
    private boolean revealed;
    /**
     * Empty until the word is found.
     */
    private String color = "";
    private int bonusTime;

    public Word(String text, int value, String positions, boolean revealed) {
        this.text = text;
        this.value = value;
        this.positions = positions;
        this.revealed = revealed;
    }

    // reads what encode wrote: text,value,positions,found,revealed,color,bonusTime
    public Word(String encodedWord) {
        // The -1 limit keeps empty fields in place. No field may contain ',' or ';', or the fields
        // shift.
        String[] fields = encodedWord.split(",", -1);
        text = fields[0];
        // A malformed number throws NumberFormatException.
        value = Integer.parseInt(fields[1]);
        positions = fields[2];
        found = fields[3].equals("1");
        revealed = fields[4].equals("1");
        color = fields[5];
        bonusTime = Integer.parseInt(fields[6]);
    }

    public String encode() {
        // The field order must match the decoding constructor; changing one means changing both.
        return text + "," + value + "," + positions + "," + (found ? "1" : "0") + "," + (revealed ? "1" : "0") + "," + color + "," + bonusTime;
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }

    // bonus words are not needed to win
    public boolean isBonus() {
        // A value of 0 is not a bonus, so such a word is needed to win but scores nothing.
        return value < 0;
    }

    public String getPositions() {
        return positions;
    }

    public boolean isFound() {
        return found;
    }

    // marks the word found in the given colour; bonusTime is the seconds it adds to the clock
    public void setFound(String color, int bonusTime) {
        this.found = true;
        this.color = color;
        this.bonusTime = bonusTime;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    public String getColor() {
        return color;
    }

    // the points the word gave: its value once found, bonus words give none
    public int getScore() {
        // A revealed but unfound word gives nothing.
        return found && value > 0 ? value : 0;
    }

    public int getBonusTime() {
        // Bonus time counts only once found. A bonus word can still add time even though it scores
        // no points.
        return found ? bonusTime : 0;
    }
}
