/*
 * Loads a bitmap font from a file and draws text with it. The file holds a header word, an offset
 * to a second image block, the glyph height, a font type, two colours, one width byte for each
 * code from 32 to 255, and then an encoded image. The constructor packs the glyphs into rows to
 * find where each one sits in the image, decodes the image, can build a negative of it, and remaps
 * codes 128..255. DrawText, TextWidth and CharWidth read the same three lookup tables, indexed by
 * codes 0..255 taken as unsigned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMyPngFont extends TMyFont
{
	/*****************************************************************************************************************************/
	/**/
	/**/	private Image FontImage;
	/**/	private short[] CharOffsetX;
	/**/	private short[] CharOffsetY;
	/**/	private byte[] CharWidth;
	/**/	public byte fontType;
	/**/
	/*****************************************************************************************************************************/

	// Tylko niektore czcionki mozna poprawnie obrocic algorytmami
	private static final boolean CanInvertAlgoritmically(byte fontType) { return (fontType == 0); }

	/*****************************************************************************************************************************/
	/**/
	/**/	public TMyPngFont(String fname, byte up, boolean noAcc, byte codePage, boolean neg) throws Exception
	/**/
	/*****************************************************************************************************************************/
	{
		try
		{
			type = 1;
			CodePage = codePage;
			UpperCase = up;
			Negative = neg;
			NoAccents = noAcc;
			// The id depends only on the upper-cased file name, so names that differ only in
			// letter case get the same id.
			Id = GetFontId(fname);

			hxshared.gc();

			// TABELKI NA DANE
			CharOffsetX = new short[256];
			CharOffsetY = new short[256];
			CharWidth = new byte[256];

			// Wczytujemy dane
			TMyFile file = TMyFile.OpenFile(fname);

			// A wrong header word closes the file and fails the load; the outer catch rethrows it
			// as a plain Exception.
			if(file.ReadWord() != 0x3401)
			{
				file.Close();
				throw new Exception();
			}

			// This is where the second image block starts; it decides negative support and is the
			// seek target when a negative cannot be made by inversion.
			int alphaOffset = file.ReadInt();
			height = file.ReadByte();
			fontType = file.ReadByte();

			textColor = file.ReadInt();
			backgroundColor = file.ReadInt();

			// W razie czego zamieniamy kolory

			if(neg)
			{
				int tmp = textColor;
				textColor = backgroundColor;
				backgroundColor = tmp;
			}

			// Szerokosci pierwszych 32 znakow = 0

			for(int a = 0; a < 32; ++a)
			{
				// Codes 0..31 have no stored width, so they get width 0; the draw methods skip
				// them and they add nothing to text widths.
				CharOffsetX[a] = 0;
				CharOffsetY[a] = 0;
				CharWidth[a] = 0;
			}

			// Adresy kolejnych

			short x = 0, y = 0;

			// Glyphs are packed left to right in code order and wrap when the next one would pass
			// x = 200; with height 12, x = 195 and width 8, 203 > 200, so the glyph starts at (0,
			// 12).
			for(int a = 32; a < 256; ++a)
			{
				byte w = file.ReadByte();

				if(x + w > 200)
				{
					x = 0;
					y += height;
				}

				CharOffsetX[a] = x;
				CharOffsetY[a] = y;
				CharWidth[a] = w;

				x += w;
			}

			// Patrz warunek w metodzie: DoesSupportNegative()

			boolean canInvert = CanInvertAlgoritmically(fontType);
			// A negative is possible if the font type can be inverted in code, or if the file
			// continues past alphaOffset, which means a second image is there.
			supportsNegative = (canInvert || (alphaOffset < file.Length));

			// Negatyw, ktorego nie da sie obrocic algorytmem - czytamy drugi obrazek

			if(neg && !canInvert)
				file.Seek(alphaOffset);

			// Odczyt danych obrazka czcionki

			int imageDataSize = file.ReadInt();
			hxshared.gc();

			// Each image block is an int length followed by that many bytes, which
			// Image.createImage decodes.
			byte[] imageData = new byte[imageDataSize];
			file.Read(imageData, 0, imageDataSize);

			file.Close();
			file = null;

			// Wczytujemy obrazek czcionki

			FontImage = null;
			hxshared.gc();

			FontImage = Image.createImage(imageData, 0, imageDataSize);

			// Negatyw obracany algorytmem

			if(neg && canInvert)
				InvertImage();

			// Tablica strony kodowej

			byte[] codePageTable = null;

			// Code page numbers start at 1, and 0 means no table; upper-casing always uses entry 3
			// of the same table set.
			if(codePage > 0)
				codePageTable = TCPMan.CodePageEx[codePage - 1];

			// Tablica zamiany na wielkie litery

			byte[] upperTable = null;

			if(up > 0)
				upperTable = TCPMan.CodePageEx[3];

			// Nowe dane dla znakow 128..255

			short[] o1 = null, o2 = null;
			byte[] w = null;

			// Przemapowanie znakow 128..255 wg strony kodowej, wielkich liter i braku akcentow

			if(codePageTable != null || upperTable != null || noAcc)
			{
				// New values are built in temporary arrays and copied in afterwards, because the
				// source codes may lie in 128..255; writing in place would let later lookups read
				// entries that were already remapped.
				o1 = new short[128];
				o2 = new short[128];
				w = new byte[128];

				for(int n = 0; n < 128; ++n)
				{
					int nn = n;

					// nn starts as an offset within 128..255; a code page entry below 128 makes it
					// negative, e.g. entry 0x41 gives -63. Upper-casing then does not apply, and
					// adding 128 gives 65 ('A'); entry 0xC5 instead gives 69, which is looked up
					// in the upper table when one is used.
					if(codePageTable != null)
						nn = (codePageTable[n] & 0x0ff) - 128;

					if(upperTable != null && nn >= 0)
						nn = upperTable[nn] & 0xff;
					else
						nn += 128;

					if(noAcc && nn >= 128)
						nn = TCPMan.NoAccentsTable[nn - 128] & 0xff;

					o1[n] = CharOffsetX[nn];
					o2[n] = CharOffsetY[nn];
					w[n] = CharWidth[nn];
				}

				// Przenoszenie na pozycje 128..255

				System.arraycopy(o1, 0, CharOffsetX, 128, 128);
				System.arraycopy(o2, 0, CharOffsetY, 128, 128);
				System.arraycopy(w, 0, CharWidth, 128, 128);

			 	// dodatkowo uppercase

				if(up > 0)
				{
					// The lowercase letters a..z take the offsets and widths of A..Z, so 'a' draws
					// as 'A'; since up > 0 always enters this branch, this happens whenever upper
					// case is asked for.
					System.arraycopy(CharOffsetX, 'A', CharOffsetX, 'a', 26);
					System.arraycopy(CharOffsetY, 'A', CharOffsetY, 'a', 26);
					System.arraycopy(CharWidth, 'A', CharWidth, 'a', 26);
				}
			}
		}
		catch(Exception e)
		{
			// Every failure, including a running out of memory, reaches the caller as a plain
			// Exception.
			throw new Exception();
		}
		catch(OutOfMemoryError e)
		{
			throw new Exception();
		}
	}

	/************************************************************************************************************************************/
	/**/
	/**/	private void InvertImage()
	/**/
	/************************************************************************************************************************************/
	{
		int szx = FontImage.getWidth();
		int szy = FontImage.getHeight();

		// An image decoded from bytes is immutable, so it is copied into a mutable image of the
		// same size; that copy replaces FontImage and is the one whose pixels are then changed.
		Image inv = Image.createImage(szx, szy);
		Graphics g = inv.getGraphics();

		g.drawImage(FontImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		FontImage = inv;

		hxshared.InvertPixels(0, 0, szx, szy, FontImage, g);
	}

	/************************************************************************************************************************************/
	/**/
	/**/	public void DrawText(Graphics g, int x, int y, String str)
	/**/
	/************************************************************************************************************************************/
	{
		for(int a = 0; a < str.length(); ++a)
		{
			char ch = str.charAt(a);

			// Characters above 255 are mapped to code 0, which has width 0, so they are skipped.
			if(ch > 255)
				ch = 0;

			if(CharWidth[ch] != 0)
			{
				// A glyph lying wholly left of x = 0 is not drawn but still moves x forward.
				if(x + CharWidth[ch] >= 0)
				{
					// The clip is set to the glyph's cell, and the whole image is drawn shifted so
					// that the glyph's place in the image lands at (x, y).
					g.setClip(x, y, CharWidth[ch], height);
					g.drawImage(FontImage, x - CharOffsetX[ch], y - CharOffsetY[ch], Graphics.LEFT | Graphics.TOP);
				}

				x += CharWidth[ch];
			}
		}
	}

	/************************************************************************************************************************************/
	/**/
	/**/	public void DrawText(Graphics g, int x, int y, byte[] text, int offset, int len, boolean reverse, boolean rightToLeft)
	/**/
	/************************************************************************************************************************************/
	{
		if(rightToLeft)
		{
			// The result is read from index 0 for len bytes.
			text = TCPMan.ReverceR2L(text, offset, len);
			offset = 0;
		}

		int a, e, p;

		if(reverse)
		{
			// In reverse the loop runs from the last byte down and stops one before offset; with
			// offset 2 and len 3 it visits 4, 3 and 2 and stops at 1.
			a = offset + len - 1;
			e = offset - 1;
			p = -1;
		}
		else
		{
			a = offset;
			e = offset + len;
			p = 1;
		}

		for(; a != e; a += p)
		{
			int ch = text[a];

			// Bytes are signed, so -1 becomes 255.
			if(ch < 0) ch += 256;

			if(CharWidth[ch] != 0)
			{
				if(x + CharWidth[ch] >= 0)
				{
					g.setClip(x, y, CharWidth[ch], height);
					g.drawImage(FontImage, x - CharOffsetX[ch], y - CharOffsetY[ch], Graphics.LEFT | Graphics.TOP);
				}

				x += CharWidth[ch];
			}
		}
	}

	/************************************************************************************************************************************/
	/**/
	/**/	public int TextWidth(byte[] text, int len)
	/**/
	/************************************************************************************************************************************/
	{
		int w = 0;

		// Counting starts at index 0 with no offset, and neither reversal option is applied.
		for(int a = 0; a < len; ++a)
		{
			int ch = text[a];

			if(ch < 0)
				ch += 256;

			w += CharWidth[ch];
		}

		return w;
	}

	/************************************************************************************************************************************/
	/**/
	/**/	public int TextWidth(String str)
	/**/
	/************************************************************************************************************************************/
	{
		int w = 0;

		for(int a = 0; a < str.length(); ++a)
		{
			char ch = str.charAt(a);

			if(ch > 255)
				ch = 0;

			w += CharWidth[ch];
		}

		return w;
	}

	/************************************************************************************************************************************/
	/**/
	/**/	public int CharWidth(byte aChar)
	/**/
	/************************************************************************************************************************************/
	{
		int ch = aChar;

		if(ch < 0)
			ch += 256;

		return CharWidth[ch];
	}

	/*****************************************************************************************************************************/
	/**/
	/**/	static int GetFontId(String userStr)
	/**/
	/*****************************************************************************************************************************/
	{
		// For "AB": (0+0)^65 = 65, then (65+1)^66 = 0; the loop raises this to 1000, so the result
		// is 1010, and no result is ever below 1010.
		String str = userStr.toUpperCase();

		int id = 0;

		for(int n = 0; n < str.length(); ++n)
			id = (id + n) ^ str.charAt(n);

		while(id < 1000)
			id += 1000;

		return id + 10;
	}

	/*****************************************************************************************************************************/
	/**/
	/**/	public final static boolean DoesSupportNegative(String fname)
	/**/
	/*****************************************************************************************************************************/
	{
		// Only the header is read, with no image decoding; a file that cannot be opened gives
		// false.
		boolean doesSupport = false;
		TMyFile file = null;

		try		{file = TMyFile.OpenFile(fname);}
		catch(Exception e)
		{
			return doesSupport;
		}

		try
		{
			// The header word is skipped without being checked; a failed read leaves the result
			// false.
			file.ReadWord();
			int alphaOffset = file.ReadInt();

			// height
			file.ReadByte();
			byte fntType = file.ReadByte();

			doesSupport = (alphaOffset < file.Length) || (CanInvertAlgoritmically(fntType));
		}
		catch(Exception e)
		{
		}

		// The file is closed whether the reads worked or failed.
		file.Close();
		return doesSupport;
	}
}
