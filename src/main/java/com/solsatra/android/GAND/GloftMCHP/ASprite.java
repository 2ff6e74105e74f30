/*
 * Loads a sprite's frame table and image once, then paints a frame by copying its source rectangle
 * from the image to a destination shifted by the frame's offset. Text uses frame 0 as its font
 * cell. WrapText stores line ranges that DrawWrap later draws, so WrapText must run on the same
 * text before DrawWrap. The substring window, the clip flag and the clip rectangle are state that
 * persists between calls until it is reset.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.solsatra.android.GAND.GloftMCHP.Billing.GLDebug;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A sprite read from a raw resource: a big-endian short frame count; per frame six shorts, the
 * frame's x, y, w, h in the image and ox, oy, the offset of its top-left from the point it is
 * painted at; then a PNG image holding the frames.
 *
 * Used as a font, frame 0 is one character cell: its height is the text size, its width the
 * advance used to wrap and its colour the text colour. The text is drawn with the caller's Paint.
 */
class ASprite
{
	// J2ME anchors
	static final int HCENTER = 1;
	static final int VCENTER = 2;
	static final int RIGHT = 8;
	static final int BOTTOM = 32;

	/** While false, PaintFrame clips to the rectangle given to setClip. */
	static boolean overrideClip = true;
	/**
	 * Shared by every ASprite, so setClip for one sprite also clips all the others.
	 */
	private static Rect mClip = new Rect();

	private View mView;
	private Bitmap mImage;
	private short[] mFrames;
	/**
	 * Each entry is {start, end} of one line in the text last passed to WrapText, with end
	 * exclusive.
	 */
	private Vector<int[]> mLines = new Vector<int[]>();
	private int mSubFrom = -1;
	private int mSubTo = -1;

	ASprite(View view)
	{
		mView = view;
	}

	void Load(int rawId)
	{
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(mView.getResources().openRawResource(rawId)));
			// Each frame takes six shorts, so the table is count*6 long and frame n starts at
			// index n*6. The PNG bytes follow directly in the same stream.
			mFrames = new short[in.readShort() * 6];
			for (int i = 0; i < mFrames.length; i++)
				mFrames[i] = in.readShort();
			mImage = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			GLDebug.debugMessage(GLDebug.LOG_ERROR, "ASprite", "Load " + rawId + ": " + e.getMessage());
		}
	}

	int GetFrameWidth(int frame)
	{
		return mFrames[frame * 6 + 2];
	}

	int GetFrameHeight(int frame)
	{
		return mFrames[frame * 6 + 3];
	}

	/**
	 * Fills rect with {left, top, width, height} of the frame painted at x, y.
	 */
	void GetFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy)
	{
		// Worked: x 100, frame offset ox -8 and hx 2 give a left edge of 94.
		rect[0] = x + mFrames[frame * 6 + 4] + hx;
		rect[1] = y + mFrames[frame * 6 + 5] + hy;
		rect[2] = GetFrameWidth(frame);
		rect[3] = GetFrameHeight(frame);
	}

	void PaintFrame(Canvas canvas, int frame, int x, int y, int flags, int hx, int hy, Paint paint)
	{
		int[] r = new int[4];
		GetFrameRect(r, frame, x, y, flags, hx, hy);
		int fx = mFrames[frame * 6];
		int fy = mFrames[frame * 6 + 1];
		if (!overrideClip)
		{
			// save and restore bracket the clip, so it limits only this bitmap draw and not later
			// drawing on the canvas.
			canvas.save();
			canvas.clipRect(mClip);
		}
		// Source and destination rectangles are the same size, so the frame is copied without
		// scaling.
		canvas.drawBitmap(mImage, new Rect(fx, fy, fx + r[2], fy + r[3]), new Rect(r[0], r[1], r[0] + r[2], r[1] + r[3]), paint);
		if (!overrideClip)
			canvas.restore();
	}

	static void setClip(int x, int y, int w, int h)
	{
		mClip.set(x, y, x + w, y + h);
	}

	void FreeAll()
	{
		// Recycling frees the pixels at once, and the sprite then needs Load again before any
		// paint.
		if (mImage != null)
			mImage.recycle();
		mImage = null;
		mFrames = null;
		mLines.clear();
	}

	/**
	 * Limits DrawString and DrawWrap to the characters from..to-1; -1, -1 for the whole text.
	 */
	void SetSubString(int from, int to)
	{
		mSubFrom = from;
		mSubTo = to;
	}

	void DrawString(Canvas canvas, String text, int x, int y, int anchor, Paint paint)
	{
		int h = GetFrameHeight(0);
		// topFor turns y into the top of a line one cell high, using the anchor's vertical bits.
		drawLine(canvas, text, 0, text.length(), x, topFor(y, h, anchor), anchor, paint);
	}

	/**
	 * Breaks the first length characters of the text into lines of at most width pixels, at
	 * spaces where it can, for DrawWrap.
	 */
	void WrapText(String text, int length, int width)
	{
		// Characters per line from the cell width, at least 1 so that a width narrower than one
		// cell still advances. Worked: width 100 with a 12-pixel cell gives 8.
		int perLine = Math.max(1, width / GetFrameWidth(0));
		mLines.clear();
		int start = 0;
		// Worked: "ab cd ef" with 4 per line. The first limit is 4, the space before it is at 2,
		// so the line is [0,2] and start skips to 3. The next limit is 7, its space is at 5, so
		// the line is [3,5]. The last limit reaches the length, giving [6,8].
		while (start < length)
		{
			int end = Math.min(start + perLine, length);
			int newLine = text.indexOf('\n', start);
			if (newLine >= 0 && newLine < end)
				end = newLine;
			else if (end < length)
			{
				// lastIndexOf includes index end itself, so a space right after the last character
				// that fits keeps the full line. Requiring space > start keeps lines from being
				// empty; with no space, the word is cut at perLine.
				int space = text.lastIndexOf(' ', end);
				if (space > start)
					end = space;
			}
			mLines.add(new int[] {start, end});
			start = end;
			// Skips the single space or newline that ended the line, so the next line does not
			// begin with it.
			if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
				start++;
		}
	}

	/**
	 * Draws the lines firstLine..lastLine (-1 for the last) of the last WrapText, lineGap pixels
	 * apart.
	 */
	void DrawWrap(Canvas canvas, String text, int x, int y, int firstLine, int lastLine, int anchor, int lineGap, Paint paint)
	{
		// Any value past the end is clamped to the last line, just as -1 is.
		if (lastLine < 0 || lastLine >= mLines.size())
			lastLine = mLines.size() - 1;
		int lineHeight = GetFrameHeight(0) + lineGap;
		// The whole block is anchored, so VCENTER centres all the drawn lines around y, not each
		// line. Worked: 3 lines, cell 16, gap 4 give a 60-pixel block whose top is y-30.
		int top = topFor(y, (lastLine - firstLine + 1) * lineHeight, anchor);
		for (int i = firstLine; i <= lastLine; i++)
		{
			int[] line = mLines.get(i);
			drawLine(canvas, text, line[0], line[1], x, top + (i - firstLine) * lineHeight, anchor, paint);
		}
	}

	private static int topFor(int y, int height, int anchor)
	{
		// VCENTER is tested first, so an anchor that has both VCENTER and BOTTOM centres.
		if ((anchor & VCENTER) != 0)
			return y - height / 2;
		if ((anchor & BOTTOM) != 0)
			return y - height;
		return y;
	}

	/**
	 * Draws text[start..end), cut to the substring, in one character cell's height from top.
	 */
	private void drawLine(Canvas canvas, String text, int start, int end, int x, int top, int anchor, Paint paint)
	{
		// The substring window clips each line's range, and a line wholly outside it draws
		// nothing.
		if (mSubFrom >= 0)
			start = Math.max(start, mSubFrom);
		if (mSubTo >= 0)
			end = Math.min(end, mSubTo);
		if (start >= end)
			return;
		String s = text.substring(start, end);
		int h = GetFrameHeight(0);
		paint.setTextSize(h);
		// The text colour is the image pixel at the centre of frame 0's source rectangle.
		paint.setColor(mImage.getPixel(mFrames[0] + GetFrameWidth(0) / 2, mFrames[1] + h / 2));
		float w = paint.measureText(s);
		float left = x;
		if ((anchor & HCENTER) != 0)
			left -= w / 2;
		else if ((anchor & RIGHT) != 0)
			left -= w;
		// Shifting the baseline by -(ascent+descent)/2 from the cell's middle centres the glyphs
		// vertically. Ascent is negative, so this usually lowers the baseline.
		canvas.drawText(s, left, top + h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
