package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valtetor.library.FontManager;
import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.R;
import com.valtetor.soodexgame.game.Cell;
import com.valtetor.soodexgame.game.CellCollection;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.Word;
import com.valtetor.soodexgame.game.WordCollection;
import com.valtetor.soodexgame.utils.SoodexApp;

public class LetterBoardView extends View {

	//region Callback definitions
	public interface LetterBoardViewCallbacks {
		void onWordSelected(String selectedWord, int[] location);
		void onWordPreview(String selectedWord, int color);
	}
	//endregion

	//region Fields
	//region Private
	private float cellHeight;
	private float cellWidth;
	private float textOffsetX;
	private float textOffsetY;
	private Paint backgroundPaint;
	private Paint cellBackgroundPaint;
	private Paint textPaint;
	private Paint highlightPaint;
	private Paint highlightTextPaint;
	private Paint cellStrokePaint;
	private BoardCellType boardCellType = BoardCellType.BORDERLESS;
	private int boardWidth;
	private int boardHeight;
	private int boardTop, boardLeft;
	private LetterBoardViewCallbacks callbacks;
	private WordCollection words;
	//endregion

	//region Public
	public enum BoardCellType {
		BORDERLESS,
		SQUARE,
		CIRCLE;
	}

	private CellCollection cells;
	//endregion

	//region Settings
	private Context context;
	int hoverRow = -1, hoverCol = -1;
	private int magicInkAlpha = 0xFF;
	private boolean highlightWords = false;
	private boolean readOnly = false;
	private int[] selection = new int[] {-1, -1};
	private int columns = 0;
	private int rows = 0;
	private String cellLetters = null;
	//endregion

	//endregion

	//region Constructors
	public LetterBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		//Init our paint objects here
		this.backgroundPaint = new Paint(); //Our card background
		this.cellBackgroundPaint = new Paint(); //Our cell background
		this.cellStrokePaint = new Paint(); //Our stroke around cells
		this.cellStrokePaint.setStyle(Paint.Style.STROKE);
		this.highlightPaint = new Paint(); //Our background highlight on cells
		this.textPaint = new Paint(); //Our text paint
		this.textPaint.setAntiAlias(true);
		this.highlightTextPaint = new Paint(); //Our highlighted text colour
		this.highlightTextPaint.setAntiAlias(true);

		//Check if we have any style parameters
		readStyleAttributes(context, attrs);

		// A board is built from the attributes only when both size and letters are given;
		// otherwise an empty collection is used until setBoard supplies one.
		if(columns > 0 && rows > 0) {
			if(cellLetters != null) {
				this.cells = new CellCollection(rows, columns, cellLetters);
			}else {
				this.cells = new CellCollection();
			}
		}else {
			this.cells = new CellCollection();
		}
	}
	//endregion

	//region Methods
	//region Private
	private void drawCell(Canvas canvas, int row, int col, Paint paint) {
		float left = Math.round(col*cellWidth + boardLeft),
				top = Math.round(row*cellHeight + boardTop),
				cornerRadius = 0;

		if(boardCellType.equals(BoardCellType.BORDERLESS) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			canvas.drawRect(left, top, left+cellWidth, top+cellHeight, paint);
		} else {
			switch(boardCellType) {
				case SQUARE:
					cornerRadius = Math.round(cellWidth * 0.05f); //5% of cellWidth
					break;
				case CIRCLE:
					cornerRadius = Math.round(cellWidth * 0.50f); //50% of cellWidth
					break;
			}
			canvas.drawRoundRect(left, top, left+cellWidth, top+cellHeight, cornerRadius, cornerRadius, paint);
		}
	}

	private void drawSegment(Canvas canvas, int startRow, int startCol, int endRow, int endCol, Paint paint) {
		float radius = cellWidth/2;

		// Stroke width equals the cell width so the line covers the whole cell band; the round cap
		// extends half a cell past each end centre, reaching the cell edges.
		paint.setStrokeWidth(cellWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// The screen x comes from the column and the screen y from the row. Callers pass (row, col,
		// row, col) from selection bounds and word locations.
		float startX = Math.round(startCol * cellHeight + cellHeight/2 + boardLeft),
				startY = Math.round(startRow * cellWidth + cellWidth/2 + boardTop),
				endX = Math.round(endCol * cellHeight + cellHeight/2 + boardLeft),
				endY = Math.round(endRow * cellWidth + cellWidth/2 + boardTop);

		// A single-cell segment has zero length, so drawLine with a round cap may draw nothing; a
		// circle of radius cellWidth/2 stands in for it.
		if(startX == endX && startY == endY) {
			canvas.drawCircle(startX, startY, radius, paint);
		}else {
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
	}

	private void drawLetter(Canvas canvas, String letter, float textTop, float textBottom, int row, int col, Paint paint){
		paint.setAlpha(magicInkAlpha);

		float left = Math.round(col*cellWidth + boardLeft),
				top = Math.round(row*cellHeight + boardTop);

		// These checks compare references, not contents, so they only match literal instances; the
		// caller skips ' ' letters before getting here.
		if(letter == "" || letter == " ") { return; }

		// Horizontal centring is recomputed per letter because glyph widths differ; the shared
		// textOffsetX from layoutBoard is overwritten.
		textOffsetX = (int)((cellWidth- paint.measureText(letter))/2.0);
		// Subtracting ascent plus descent, with ascent negative, moves the baseline so the glyph
		// box is vertically centred within the cell.
		canvas.drawText(letter, left+ textOffsetX, top+ textOffsetY-(textTop+textBottom), paint);
	}

	private void readStyleAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LetterBoardView);
		setBackgroundColor(a.getColor(R.styleable.LetterBoardView_backgroundColor, Color.TRANSPARENT)); //If no background color specified, then make it transparent
		setCellBackgroundColor(a.getColor(R.styleable.LetterBoardView_cellBackgroundColor, Color.TRANSPARENT));
		setCellStrokeColor(a.getColor(R.styleable.LetterBoardView_cellStrokeColor, Color.TRANSPARENT));
		setCellHighlightedColor(a.getColor(R.styleable.LetterBoardView_cellHighlightedColor, Color.TRANSPARENT));
		setTextColor(a.getColor(R.styleable.LetterBoardView_textColor, Color.BLACK)); //Black text if not specified
		// Alpha is read as a colour value, and setMagicInkAlpha ignores anything outside 0..255,
		// so a full ARGB colour here leaves the default 255.
		setMagicInkAlpha(a.getColor(R.styleable.LetterBoardView_magicInkAlpha, 0xFF)); //Letters fully visible if not specified
		String fontName = a.getString(R.styleable.LetterBoardView_fontName); //If no font name is specified, then don't apply custom font
		columns = a.getInt(R.styleable.LetterBoardView_columns, 0);
		rows = a.getInt(R.styleable.LetterBoardView_rows, 0);
		cellLetters = a.getString(R.styleable.LetterBoardView_cells);
		a.recycle();

		// Highlighted text always uses the first word colour, regardless of any style attribute.
		highlightTextPaint.setColor(Color.parseColor(GameLogic.wordColors[0]));
		if(fontName != null) {
			Typeface tf = FontManager.getTypeface(context, fontName);
			if(tf != null) {
				textPaint.setTypeface(tf);
				highlightTextPaint.setTypeface(tf);
			}
		}
	}

	private void layoutBoard(int measuredWidth, int measuredHeight) {
		boardWidth = measuredWidth;
		boardHeight = measuredHeight;

		//Setup the individual cell dimensions
		cellWidth = (measuredWidth-getPaddingLeft()-getPaddingRight())/cells.getColumnCount();
		cellHeight = (measuredHeight-getPaddingTop()-getPaddingBottom())/cells.getRowCount();

		setMeasuredDimension(measuredWidth, measuredHeight);

		//Set the text to 3/4 the height of the boardCells
		textPaint.setTextSize(cellHeight*0.75f);
		highlightTextPaint.setTextSize(cellHeight*0.75f);

		textOffsetX = (int)((cellWidth - textPaint.measureText("M"))/2.0); //Offset any text if it's not completely centered
		textOffsetY = (int)((cellHeight - textPaint.getTextSize())/2.0); //Offset any text if it's not completely centered
	}
	//endregion

	//region Public
	public void setCallbacks(LetterBoardViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void clearCallbacks() {
		this.callbacks = null;
	}

	// drops the board and the listener when the game screen goes
	public void release() {
		this.callbacks = null;
		this.cells = null;
		this.words = null;
	}

	public void setBoard(CellCollection cells, WordCollection words) {
		this.cells = cells;
		this.words = words;
		if(boardWidth > 0 && boardHeight > 0) {
			layoutBoard(boardWidth, boardHeight);
		}
		updateHighlightColor(words);
		requestLayout();
		postInvalidate();
	}

	public void updateHighlightColor(WordCollection words) {
		// Colour index equals the number of scored words modulo the palette size; for example with
		// 3 colours and 4 scored words the index is 1.
		int selectedSetIndex = 0;
		for(int i = 0; i < words.size(); i++) {
			if(words.get(i).isFound()) {
				selectedSetIndex++;
				if(selectedSetIndex >= GameLogic.wordColors.length) {
					selectedSetIndex = 0;
				}
			}
		}

		// Only repaints when the colour really changes, since this is called on every setBoard.
		if(highlightPaint.getColor() != Color.parseColor(GameLogic.wordColors[selectedSetIndex])) {
			highlightPaint.setColor(Color.parseColor(GameLogic.wordColors[selectedSetIndex]));
			this.postInvalidate();
		}
	}

	public void setSelection(int[] selection) {
		// This compares array identity, not contents, so an equal array that is a new instance
		// still replaces the old one and triggers a redraw.
		if(!this.selection.equals(selection)) {
			this.selection = selection;
			this.postInvalidate();
		}
	}
	//endregion
	//endregion

	//region Events
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();

		SoodexApp.logDebug("LetterBoard", "OnDraw START!");

		boardLeft = getPaddingLeft();
		boardTop = getPaddingTop();

		if(backgroundPaint != null && backgroundPaint.getColor() != 0) {
			// The background is drawn as a square sized from the shorter side.
			if(right <= bottom) {
				canvas.drawRect(boardLeft, boardTop, right, boardTop+right-boardLeft, backgroundPaint);
			}else{
				canvas.drawRect(boardLeft, boardTop, boardLeft+bottom-boardTop, bottom, backgroundPaint);
			}
		}

		if(cells == null) {
			SoodexApp.logDebug("letterBoard", "OnDraw END");
			return;
		}

		Paint paint;

		//Store off the text top/bottom values
		float textTop = textPaint.ascent(), textBottom = textPaint.descent();
		// Cells are forced square using the smaller side before any drawing, so every later
		// position uses one size for both axes, whatever layoutBoard computed.
		if(cellWidth > cellHeight) {
			cellWidth = cellHeight;
		}else {
			cellHeight = cellWidth;
		}

		//region Draw our cell backgrounds
		//Loop through each row
		for(int row=0; row < cells.getRowCount(); row++) {
			//Loop through each column
			for(int col=0; col < cells.getColumnCount(); col++) {
				Cell cell = cells.getCell(row, col);

				//Check and make sure that the specified cell isn't clear
				if(!cell.isPlayable()) { continue; }

				drawCell(canvas, row, col, cellBackgroundPaint);
			}
		}
		//endregion

		//region Draw our background colors for words
		if(this.words != null && this.words.getScoredCount() > 0) {
			int[] segment = new int[4]; //Stores each set of coordinates on the field
			paint = new Paint();

			for(int i = 0; i < this.words.size(); i++) {
				Word word = this.words.get(i);

				//Test if the word has been scored
				if(!word.isFound()) { continue; }

				// Word locations are four integers split on ':' as start row, start column, end
				// row, end column.
				SoodexTools.splitInts(word.getPositions(), segment, ':');

				paint.setColor(Color.parseColor(word.getColor()));

				int r = segment[0], c = segment[1];
				switch(boardCellType) {
					case BORDERLESS:
						drawSegment(canvas, segment[0], segment[1], segment[2], segment[3], paint);
						break;

					case SQUARE:
					case CIRCLE:
						// Steps row and column one cell at a time toward the end until both match,
						// which walks horizontal, vertical and 45-degree diagonal words. The end
						// cell is drawn after the loop because the loop exits on reaching it.
						while(r-segment[2] != 0 || c-segment[3] != 0) {
							drawCell(canvas, r, c, paint);

							if(r < segment[2]) { r++; }
							else if(r > segment[2]) { r--; }

							if(c < segment[3]) { c++; }
							else if(c > segment[3]) { c--; }
						}
						drawCell(canvas, r, c, paint);
						break;
				}
			}
		}
		//endregion

		//region Draw our letters on the board - first draw the highlight, then draw the scored letter back on top
		textPaint.setAlpha(magicInkAlpha);

		if(boardCellType.equals(BoardCellType.BORDERLESS)) {
			//Draw word highlight before actually drawing our letters
			int[] highlight = cells.getSelectionBounds();
			if((highlight[0] != -1)) {
				if(highlight[2] == -1) {
					drawSegment(canvas, highlight[0],  highlight[1],  highlight[0], highlight[1], this.highlightPaint);
				}else {
					drawSegment(canvas, highlight[0],  highlight[1],  highlight[2], highlight[3], this.highlightPaint);
				}
			}
		}

		//Loop through each row
		for(int row=0; row < cells.getRowCount(); row++) {

			//Loop through each column
			for(int col=0; col < cells.getColumnCount(); col++) {
				Cell cell = cells.getCell(row, col);

				//Check and make sure that the specified cell isn't clear
				if(!cell.isPlayable()) { continue; }

				//Draw our highlight first, letters need to be drawn on top of them
				if(cells.isSelected(row, col) && !boardCellType.equals(BoardCellType.BORDERLESS)) {
					drawCell(canvas, row, col, highlightPaint);
				}

				//Draw our cell stroke
				if(!boardCellType.equals(BoardCellType.BORDERLESS)) {
					drawCell(canvas, row, col, cellStrokePaint);
				}

				char letter = cell.getLetter();
				if(letter == ' ') { continue; }

				//Determine if the cell should be highlighted
				if(highlightWords && cell.isFilled()) {
					drawLetter(canvas, String.valueOf(letter), textTop, textBottom, row, col, highlightTextPaint);
				}else{
					drawLetter(canvas, String.valueOf(letter), textTop, textBottom, row, col, textPaint);
				}
			}
		}
		//endregion

		//region Draw our selected letters after all other letters have been drawn!
		if(selection[0]!= -1 && selection[1]!= -1) {
			paint = new Paint();
			paint.setColor(Color.BLACK);

			// The selected cell is drawn last, black with white text, so it sits on top of every
			// highlight and letter.
			drawCell(canvas, selection[0], selection[1], paint);

			char letter = cells.getCell(selection[0], selection[1]).getLetter();

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTypeface(textPaint.getTypeface());
			paint.setTextSize(textPaint.getTextSize());
			paint.setColor(Color.WHITE);

			drawLetter(canvas, String.valueOf(letter), textTop, textBottom, selection[0], selection[1], paint);
		}
		//endregion

		SoodexApp.logDebug("letterBoard", "OnDraw END");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Try for a width based on our minimum
		int w = 100;

		// Get the width according to the mode
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int h = 100;

		// Get the height depending on the mode
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Measure width
		if(widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			w = widthSize;
		} else if(widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			w = Math.min(w, widthSize);
		}

		// Measure height
		if(heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			h = heightSize;
		} else if(heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			h = Math.min(h, heightSize);
		}

		// Without an exact width the view copies the height, and without an exact height it copies
		// the width, so the board stays square when not constrained; the AT_MOST checks below then
		// re-apply the limits.
		if(widthMode != MeasureSpec.EXACTLY) { w = h; } //Match the height
		if(heightMode != MeasureSpec.EXACTLY) { h = w; } //Match the width

		if((heightMode == MeasureSpec.AT_MOST) && (h > heightSize)) {
			h = heightSize;
		}

		if((widthMode == MeasureSpec.AT_MOST) && (w > widthSize)) {
			w = widthSize;
		}

		// Integer division here too; both counts must be non-zero when measure runs.
		cellWidth = (w - getPaddingLeft() - getPaddingRight())/cells.getColumnCount();
		cellHeight = (h - getPaddingTop() - getPaddingBottom())/cells.getRowCount();

		//Make the cells square
		if(cellWidth < cellHeight) { cellHeight = cellWidth; }
		if(cellHeight < cellWidth) { cellWidth = cellHeight; }
		// The final size is shrunk to exactly fit square cells plus padding. For example, 300 wide
		// by 200 high with a 10x5 grid and no padding gives 30 and 40, both become 30, and the
		// view measures 300 by 150.
		w = (int)cellWidth*cells.getColumnCount() + getPaddingLeft() + getPaddingRight();
		h = (int)cellHeight*cells.getRowCount() + getPaddingTop() + getPaddingBottom();

		// Must call this method to set actual dimensions
		setMeasuredDimension(w, h);

		layoutBoard(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!readOnly) {
			//Get Touch points (in the canvas)
			int x = (int) event.getX(), y = (int) event.getY();

			// Row and column use the current cell size, which must be non-zero; a touch in the
			// padding gives a negative or out-of-range index that the bounds checks reject.
			int col = (int) ((x - getPaddingLeft()) / cellWidth), //Get Column
				row = (int) ((y - getPaddingTop()) / cellHeight); //Get Row

			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Repeats on the same cell are ignored so the selection and preview callback
					// fire only when the finger enters a new cell.
					if(col < 0 || col >= cells.getColumnCount() || row < 0 || row >= cells.getRowCount() || (row == hoverRow && col == hoverCol)) { break; }

					hoverRow = row;
					hoverCol = col;

					cells.startSelection(row, col);
					if(callbacks != null) { callbacks.onWordPreview(cells.getSelectedWord(), highlightPaint.getColor()); }
					postInvalidate();
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Cancel is treated like release, so the callback always receives the final
					// selection before it is cleared.
					if(callbacks != null) { callbacks.onWordSelected(cells.getSelectedWord(), cells.getSelectionBounds()); }

					cells.clearSelection();

					hoverRow = -1;
					hoverCol = -1;

					postInvalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					if(col < 0 || col >= cells.getColumnCount() || row < 0 || row >= cells.getRowCount() || (row == hoverRow && col == hoverCol)) { break; }

					hoverRow = row;
					hoverCol = col;

					cells.extendSelection(row, col);
					if(callbacks != null) { callbacks.onWordPreview(cells.getSelectedWord(), highlightPaint.getColor()); }
					postInvalidate();
					break;
			}
		}

		// Returning false while read-only lets touches pass on to parent views.
		return !readOnly; //If Read Only we're gonna not consume the touch event
	}
	//endregion

	//region Setters
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundPaint.setColor(backgroundColor);
	}

	public void setBoardCellType(BoardCellType boardCellType) {
		this.boardCellType = boardCellType;
	}

	public void setCellBackgroundColor(int cellBackgroundColor) {
		this.cellBackgroundPaint.setColor(cellBackgroundColor);
	}

	public void setCellHighlightedColor(int cellHighlightedColor) {
		this.highlightPaint.setColor(cellHighlightedColor);
	}

	public void setCellStrokeColor(int cellStrokeColor) {
		this.cellStrokePaint.setColor(cellStrokeColor);
	}

	public void setHighlightWords(boolean set) {
		if(highlightWords != set) {
			highlightWords = set;
			postInvalidate();
		}
	}

	public void setMagicInkAlpha(int alpha) {
		if(alpha>=0 && alpha<=255 && magicInkAlpha != alpha) {
			magicInkAlpha = alpha;
			postInvalidate();
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setTextColor(int textColor) {
		this.textPaint.setColor(textColor);
	}
	//endregion
}
