package com.ixvetor.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import hooks.StringDecoder;

/**
 * Measures text and renders glyphs for the native side using one static Paint, Bitmap and Canvas
 * shared by all instances. initialize() must run before any measuring or drawing.
 */
public class VCTextBridge
{
	private static Rect tempBounds = new Rect();
	private static byte[] mPixelBuffer = null;
	
	private String cachedText = null;
	private int[] cachedCodePoints = null;
	private float[] cachedBounds;
	private Rect tempBounds0 = null;
	private Rect tempBounds1 = null;
	
	private static Bitmap mBitmap;
	private static Paint paintInst;
	private static Canvas mCanvas;
	
	
	/**
	 * Only the last string is cached. Equal text returns the same array, so callers must not
	 * modify it. Null text throws NullPointerException at equals().
	 */
	public int[] convertStringToCodePoints(String text) 
	{
		// If we have cached the codepoints for equal string,
		// return cached result
		if(text.equals(cachedText))
		{
			return cachedCodePoints;
		}
		cachedText = null;
		cachedCodePoints = null;
		cachedText = new String(text);
		
		char[] characters = text.toCharArray();
		if(characters==null)
		{
			return null;
		}
		// The array is sized in code points, not chars. For example, "a" followed by an emoji is 3
		// chars but 2 code points.
		cachedCodePoints = new int[Character.codePointCount(characters, 0, characters.length)];
		
		int i = 0;
		int codePointCount = 0;
		while (i < characters.length) 
		{
			int codePoint = Character.codePointAt(characters, i);
			cachedCodePoints[codePointCount++] = codePoint;
			// Steps 2 chars over a surrogate pair and 1 char otherwise.
			i += Character.charCount(codePoint);
		}
		return cachedCodePoints; 
	}
	
	
	public int getCodePointCount(String text)
	{
		int[] codes = getCodePoints(text);
		return codes.length;
	}
	
	
	public int[] getCodePoints(String text)
	{
		return convertStringToCodePoints(text);
	}

	
	/**
	 * Returns {charIndex, charCount} for one code point, or {-1, 0} when the index is out of
	 * range. For "a", an emoji, then "b", index 2 gives {3, 1}.
	 */
	public int[] getCharIndexAndCountFromCodePointIndex(String text, int index)
	{
		int[] codePoints = getCodePoints(text);
		int[] returnValue = new int[2];
		returnValue[0] = -1;
		returnValue[1] = 0;
		
		if(!(codePoints==null || index <0 || index>=codePoints.length))
		{
			int cumulativeIndex = 0;
			for(int j=0; j<index; j++)
			{
				cumulativeIndex += Character.charCount(codePoints[j]);
			}
			returnValue[0] = cumulativeIndex;
			returnValue[1] = Character.charCount(codePoints[index]);
		}
		return returnValue;
	}
	
	
	public int getCodePoint(String text, int index) 
	{
		int[] codePoints = getCodePoints(text);
		int returnValue = 0;
		if(!(codePoints==null || index <0 || index>=codePoints.length))
		{
			returnValue = codePoints[index];
		}
		return returnValue;
	}
	
	
	/**
	 * Approximates one glyph box by splitting the measured advance evenly across code points.
	 * Example: an advance of 100 over 4 code points gives a width of 25, so index 1 spans 25..50.
	 * The last code point stretches to the string's right edge. An invalid index leaves bounds
	 * untouched.
	 */
	private void getCodePointPositionInText(String text, int codePointIndex, Rect bounds)
	{
		int[] charIndexAndCount = getCharIndexAndCountFromCodePointIndex(text, codePointIndex);
		int charIndex = charIndexAndCount[0];
		int charCount = charIndexAndCount[1];
		if(charIndex<0)
		{
			return;
		}
		
		getTextBounds(text, tempBounds);
		int codePointCount = getCodePointCount(text);
		// A valid index guarantees codePointCount is at least 1 here.
		int originalCharWidth = (int)(paintInst.measureText(text)/codePointCount);
		int originalLeft = originalCharWidth*codePointIndex;
		int originalTop = tempBounds.top;
		int originalCharHeight = tempBounds.height();
		int originalCharRight = originalLeft + 
				(codePointIndex == (codePointCount-1) ?
					tempBounds.width() - originalLeft :
					originalCharWidth);
		bounds.set(originalLeft,
				originalTop,
				originalCharRight,
				originalTop+originalCharHeight);
		
	}
	

	
	private void getCodePointBoundsInText(String text, int codePointIndex, Rect bounds)
	{
		int[] charIndexAndCount = getCharIndexAndCountFromCodePointIndex(text, codePointIndex);
		int charIndex = charIndexAndCount[0];
		int charCount = charIndexAndCount[1];
		if(charIndex<0)
		{
			return;
		}
		
		bounds.setEmpty();
		paintInst.getTextBounds(text, charIndex, charIndex + charCount, bounds);
		
	}
	
	
	private void getOneCodePointBounds(int codePoint,  Rect bounds) 
	{
		String str = String.valueOf(Character.toChars(codePoint));
		paintInst.getTextBounds(str, 0, str.length(), bounds);
	}
	
	
	private void getTextBounds(String text, Rect bounds)
	{
		bounds.setEmpty();
		paintInst.getTextBounds(text, 0, text.length(), bounds);
		
		// The advance is rounded to the nearest pixel, for example 12.5 becomes 13. The right edge
		// follows the advance rather than the ink, so trailing spaces add width.
		int advance = (int)(paintInst.measureText(text)+0.5);
		// Note: left part of the bound can be negative, at the beginning 
		// of a string;
		// while right part should increase in size without boundary.
		bounds.right = bounds.left+advance;

	}
	
	
	/**
	 * Fills 5 + 7n floats; 3 code points give 26. The array is reused and only ever grows, so
	 * entries past 5 + 7n can hold stale data from a longer string. Read the count from entry 0.
	 */
	public float[] getAllTextBounds(String text)
	{
		// 1 entry (float) for number of characters 
		// 4 entries for the entire string:
		// ox, oy, Width, Height in pixels 
		
		// 7 entries/char for every character:
		// 		signature (int bits stored in a float)
		//		char.offset.x, y, z
		//		char.size.x, y
		

		int codePointCount = getCodePointCount(text);
		
		if(cachedBounds.length < (5+7*codePointCount))
		{
			cachedBounds = new float[5 + 7*codePointCount];
		}
		if(cachedBounds==null)
		{
			return null;
		}
		
		int j=0;
		
		// the first value is the number of characters:
		cachedBounds[j++] = codePointCount;
		
		// then comes the string size in pixels:
		// get bounds for entire string
		getTextBounds(text, tempBounds);
		cachedBounds[j++] = tempBounds.left;
		// Vertical layout in GPU- and Canvas-Coordinates are reverted:
		cachedBounds[j++] = -tempBounds.bottom;
		cachedBounds[j++] = tempBounds.width();
		cachedBounds[j++] = tempBounds.height();
		
		
		for(int i=0; i< codePointCount; i++) 
		{
			mInstance.getCodePoint(text, i);

			// generate the signature for the character:
			int sign = getCodePointSignature(text, i);
			
			// The CRC bits are reinterpreted, not converted, so the native side can recover the
			// exact int.
			cachedBounds[j++] = Float.intBitsToFloat(sign);

			// position of one code point in the string
			// (present and preceeding characters considered)
			tempBounds0.setEmpty();
			getCodePointPositionInText(text, i,  tempBounds0);
		
			cachedBounds[j++] = tempBounds0.left;
			// template origin y is always 0.0f, at baseline:
			cachedBounds[j++] = 0.0f;
			cachedBounds[j++] = 0.0f;
			
			// Quad dimensions in x,y
			cachedBounds[j++] = tempBounds0.width();
			cachedBounds[j++] = tempBounds0.height();
		}
		
		return cachedBounds;
	}

	
	/**
	 * The key combines the typeface, the whole text and the position. The same character in
	 * another string or slot therefore gets a different signature. CRC32 is 32-bit, so distinct
	 * keys can still collide.
	 */
	private int getCodePointSignature(String text, int pos)
	{
		// generate the string key which uniquely identifies the 
		// state that the character takes:
		StringBuilder builder = new StringBuilder();
		String typefaceInfo = paintInst.getTypeface() != null ? 
					paintInst.getTypeface().toString() : StringDecoder.decode(166);
		
		// ...and append text and position
		builder.append(typefaceInfo);
		builder.append(text);
		builder.append(Integer.toString(pos));
		String signString = builder.toString();
		
		// generate signature: later needed to uniquely identify the character:
		CRC32 crcGenerator = new CRC32();
		crcGenerator.reset();
		crcGenerator.update(signString.getBytes());
		long crc = crcGenerator.getValue();
		
		// The narrowing cast keeps the low 32 bits, which hold the whole CRC value.
		return (int)crc;
	}
	
	/**
	 * Draws the whole string shifted so the chosen code point's box starts at the canvas origin.
	 * Returns the shared buffer, which the next call overwrites: one byte per pixel, row-major.
	 */
	private byte[] generateGlyphPixelsPrivate(String text, int codePointIndex) 
	{
		if(paintInst==null || codePointIndex<0)
		{
			return null;
		}
		
		if(text==null || text.length()==0)
		{
			return null;
		}
		
		// Position -- relative to the bounds obtained in getAllTextBounds():
		tempBounds.setEmpty();
		
		getCodePointPositionInText(text, codePointIndex, tempBounds);
	
		float x = -tempBounds.left;
		// Vertical layout is reverted between GPU- and Canvas-Coordinates .
		float y = - (tempBounds.top);
		
		// x and y are the same as received in getAllTextBounds()
		mBitmap.eraseColor(Color.rgb(0, 0, 0));
		mCanvas.drawText(text, x, y, paintInst);
		
		for(int i=0;i<mBitmap.getHeight();i++)
		{
			for(int j=0;j<mBitmap.getWidth();j++)
			{
				// The cast keeps the bits, so values above 127 read as negative in Java.
				byte value = (byte)Color.red(mBitmap.getPixel(j, i));
				mPixelBuffer[i*mBitmap.getWidth()+j] = value; 
			}
		}
		
		return mPixelBuffer;
	}	
	
	static VCTextBridge mInstance;
	
	/**
	 * Each construction replaces the static instance used by the static entry points.
	 */
	public VCTextBridge(Activity inst)
	{
		mInstance = this;
		// 5 + 7 * 145 = 1020, so up to 145 code points fit without reallocating.
		cachedBounds = new float[1024]; // large enough to hold a string of 100 letters
		tempBounds0 = new Rect();
		tempBounds1 = new Rect();
	}
	
	public static VCTextBridge getInstance()
	{
		return mInstance;
	}
	
	// Defines all JNI methods that we expose.
	public static native boolean initNative();
	public static native void deinitNative();
	
	// initializes the text drawing and glyph generating 
	// module with the current font and font size to be used
	// Note: this is the font size in pixels!
	public static boolean initialize(int fontsize, int canvassize)
	{
		// init paint:
		paintInst = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintInst.setTextSize(fontsize);
		// All three channels are equal, so copying only the red channel of each pixel loses
		// nothing.
		paintInst.setColor(Color.rgb(210, 210, 210));		// muted white
	
		// init bitmap:
		mBitmap = Bitmap.createBitmap(canvassize, canvassize, Bitmap.Config.ARGB_8888);
		
		if(paintInst==null)
		{
			return false;
		}
		
		// One byte per canvas pixel. For example, a canvas size of 256 gives 65536 bytes.
		mPixelBuffer = new byte[canvassize*canvassize];
		mCanvas = new Canvas(mBitmap);
	
		if(mPixelBuffer==null)
		{
			return false;
		}
		
		return true;		
		
	}
	
	
	// returns the bounds of the text and of each of its glyphs,
	// laid out as described in getAllTextBounds()
	public static float[] getAllTextBoundsStatic(String text)
	{

		return mInstance.getAllTextBounds(text);
	}
	
	
	// returns null if the paint is not initialized or the input is invalid
	public static byte[] generateGlyphPixels(String text, int codePointIndex) 
	{
		return mInstance.generateGlyphPixelsPrivate(text, codePointIndex);

	}

	
	// debug method for image output of drawn characters:
	private void testDrawText(String text, float x, float y)
	{
        // Any earlier file is deleted, so each call leaves one JPEG of the current canvas.
        File storageDir = new File(StringDecoder.decode(167));
        storageDir.mkdirs();
        File image = new File(storageDir, StringDecoder.decode(168));
        if(image.exists()) 
        	image.delete();
      
		try 
		{
			FileOutputStream out = 
					new FileOutputStream(image);
			mCanvas.drawText(text, x, y, paintInst);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        out.flush(); out.close();
		} catch (Exception e) {
			e.printStackTrace();    
		}	
	}

}
