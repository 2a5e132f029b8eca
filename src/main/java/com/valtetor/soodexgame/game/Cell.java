/*
 * Holds one board square: its letter, whether a placed word wrote it (filled) and whether words
 * may use it (playable). encode and the String constructor convert to and from a three-character
 * form, the letter followed by two 1/0 flags, for example "A11".
 */
package com.valtetor.soodexgame.game;

public class Cell {

    private char letter;
    private boolean filled;
    private boolean playable;

    /**
     * A blank, unfilled, playable cell; BoardMaker treats the blank letter ' ' as empty.
     */
    public Cell() {
        this(" 01");
    }

    public char getLetter() {
        return letter;
    }

    public boolean isFilled() {
        return filled;
    }    

    public boolean isPlayable() {
        return playable;
    }

    public String encode() {
        String encodedCell;

        encodedCell = String.valueOf(this.letter);

        if (this.filled) {
            encodedCell = encodedCell + "1";
        } else {
            encodedCell = encodedCell + "0";
        }

        if (this.playable) {
            encodedCell = encodedCell + "1";
        } else {
            encodedCell = encodedCell + "0";
        }

        return encodedCell;
    }

    public void setLetter(char letter, boolean isManual) {
        this.letter = letter;
        this.filled = isManual;
    }

    /**
     * 0 makes the cell playable and any other value does not.
     */
    public void setPlayable(int row) {
        if (row == 0) {
            this.playable = true;
        } else {
            this.playable = false;
        }
    }

    /**
     * The inverse of encode; any flag character other than 1 reads as false.
     */
    public Cell(String encodedCell) {
        if (encodedCell.length() != 3) {
            throw new IllegalArgumentException("Value must have 3 parameters");
        }

        this.letter = encodedCell.charAt(0);
        this.filled = encodedCell.substring(1, 2).equalsIgnoreCase("1");
        this.playable = encodedCell.substring(2, 3).equalsIgnoreCase("1");
    }

}
