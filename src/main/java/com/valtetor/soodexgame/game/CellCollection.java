package com.valtetor.soodexgame.game;

/**
 * The grid of a board and the player's current selection, a straight line of cells (across, down
 * or diagonal) from the cell first touched.
 */
public class CellCollection {
    /**
     * Indexed as cells[row][col], and every row has the same length.
     */
    private Cell[][] cells;
    // start row, start column, end row, end column; -1 = none
    private int[] selection = {-1, -1, -1, -1};

    // an empty board of one blank cell, until a real board is set
    public CellCollection() {
        // A 1x1 board holding one blank cell.
        this(1, 1, null);
    }

    /**
     * A rows x cols board from a layout: the cells' encodings (three characters each, as
     * Cell.encode writes them) row by row. Cells the layout does not cover are blank and playable.
     */
    public CellCollection(int rows, int cols, String layout) {
        cells = new Cell[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Each cell takes three characters. For example, in a 10-column board, cell (2, 4)
                // starts at (2*10+4)*3 = 72.
                int at = (r * cols + c) * 3;
                // A null or short layout leaves the remaining cells blank instead of throwing.
                cells[r][c] = (layout != null && layout.length() >= at + 3) ? new Cell(layout.substring(at, at + 3)) : new Cell();
            }
        }
    }

    // the board as "rows:cols:" followed by its layout
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // For example, a 2x3 board gives "2:3:" followed by 18 layout characters.
        sb.append(getRowCount()).append(':').append(getColumnCount()).append(':');
        for (Cell[] row : cells) for (Cell cell : row) sb.append(cell.encode());
        return sb.toString();
    }

    // reads what encode wrote
    public static CellCollection decode(String encodedCells) {
        // The limit of 3 keeps any ':' inside the layout within parts[2]. Text with fewer than two
        // colons throws.
        String[] parts = encodedCells.split(":", 3);
        return new CellCollection(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
    }

    public int getRowCount() {
        return cells.length;
    }

    public int getColumnCount() {
        // Every row shares the length of cells[0]; a board with no rows has 0 columns.
        return cells.length == 0 ? 0 : cells[0].length;
    }

    // null outside the board
    public Cell getCell(int row, int col) {
        if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()) return null;
        return cells[row][col];
    }

    public void startSelection(int row, int col) {
        // The end stays -1 until extendSelection moves it, so a fresh selection is one cell.
        selection = new int[] {row, col, -1, -1};
    }

    // moves the end of the selection to the cell if it lies on a straight line from the start
    public void extendSelection(int row, int col) {
        if (selection[0] == -1) return;
        int dr = row - selection[0], dc = col - selection[1];
        if (dr == 0 && dc == 0) {
            // Back on the start cell, the selection shrinks to that one cell.
            selection[2] = selection[3] = -1;
        } else if (dr == 0 || dc == 0 || Math.abs(dr) == Math.abs(dc)) {
            // Only across, down or exact diagonal cells move the end; any other cell keeps the
            // last valid end. For example, from (2,2), (5,5) and (2,7) are taken but (3,5) is not.
            selection[2] = row;
            selection[3] = col;
        }
    }

    public void clearSelection() {
        selection = new int[] {-1, -1, -1, -1};
    }

    // {startRow, startCol, endRow, endCol}; [0] is -1 with no selection, [2] is -1 for one cell
    public int[] getSelectionBounds() {
        // Returns a copy, so callers cannot change the selection through it.
        return selection.clone();
    }

    public boolean isSelected(int row, int col) {
        if (selection[0] == -1) return false;
        if (selection[2] == -1) return row == selection[0] && col == selection[1];
        // The length is the larger of the row and column distances, and each step is -1, 0 or 1.
        // For example, (1,1) to (4,4) has length 3 and covers four cells.
        int length = Math.max(Math.abs(selection[2] - selection[0]), Math.abs(selection[3] - selection[1]));
        int stepR = Integer.signum(selection[2] - selection[0]), stepC = Integer.signum(selection[3] - selection[1]);
        for (int i = 0; i <= length; i++) {
            if (selection[0] + i * stepR == row && selection[1] + i * stepC == col) return true;
        }
        return false;
    }

    // the letters of the selection from its start to its end
    public String getSelectedWord() {
        if (selection[0] == -1) return "";
        // A one-cell selection reads just the start cell.
        return getLetters(selection[0], selection[1], selection[2] == -1 ? selection[0] : selection[2], selection[2] == -1 ? selection[1] : selection[3]);
    }

    // the letters on the straight line from one cell to another
    public String getLetters(int r0, int c0, int r1, int c1) {
        StringBuilder sb = new StringBuilder();
        int length = Math.max(Math.abs(r1 - r0), Math.abs(c1 - c0));
        int stepR = Integer.signum(r1 - r0), stepC = Integer.signum(c1 - c0);
        for (int i = 0; i <= length; i++) {
            Cell cell = getCell(r0 + i * stepR, c0 + i * stepC);
            // Cells off the board are skipped, so the text can be shorter than the line.
            if (cell != null) sb.append(cell.getLetter());
        }
        return sb.toString();
    }
}
