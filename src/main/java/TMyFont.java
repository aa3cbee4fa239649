/*
 * Draws and measures text in one of nine phone system fonts chosen by id. Book bytes become
 * characters through a 256-character map that MIDlet1.CPMan builds for the font's code page,
 * upper-case and accent settings. Colours are taken from the global colour ids when the font is
 * built and are swapped when negative is set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//the phone's standard font (type 0); TMyPngFont (type 1) extends it
public class TMyFont
  {
  public byte    type=0;
  public byte    CodePage;
  public byte    UpperCase;
  public boolean Negative;
  public boolean NoAccents;
  public int     Id;
  public int     height;
  public int     textColor;
  public int     backgroundColor;
  public boolean supportsNegative;

  private static final int[] SIZES={Font.SIZE_SMALL,Font.SIZE_MEDIUM,Font.SIZE_LARGE};
  private static final int[] STYLES={Font.STYLE_PLAIN,Font.STYLE_BOLD,Font.STYLE_ITALIC};
  private Font   PhoneFont;
  private String CharMap; //what each byte shows

  public TMyFont()
    {
    }

  public TMyFont(int id, byte up, boolean noAcc, byte codePage, boolean neg)
    {
    Id=id;
    UpperCase=up;
    NoAccents=noAcc;
    CodePage=codePage;
    Negative=neg;
    supportsNegative=true;
    // The id picks style id/3 and size id%3, so ids 0..8 are valid; id 5 is bold and large.
    PhoneFont=Font.getFont(Font.FACE_SYSTEM,STYLES[id/3],SIZES[id%3]);
    height=PhoneFont.getHeight();
    textColor=hxshared.STDCOLORSLIST[Displayable1.g_Font_ColorId];
    backgroundColor=hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId];
    if (neg)
      {
      int tmp=textColor;
      textColor=backgroundColor;
      backgroundColor=tmp;
      }
    // MIDlet1.CPMan must exist before any font is built.
    CharMap=MIDlet1.CPMan.CharMap(codePage,noAcc,up);
    }

  public void DrawText(Graphics g, int x, int y, String str)
    {
    g.setFont(PhoneFont);
    g.setColor(textColor);
    g.drawString(str,x,y,Graphics.TOP|Graphics.LEFT);
    }

  public void DrawText(Graphics g, int x, int y, byte[] text, int offset, int len, boolean reverse, boolean rightToLeft)
    {
    // The bytes are reversed only when exactly one of reverse and rightToLeft is set.
    if (reverse!=rightToLeft)
      {
      text=TCPMan.ReverceR2L(text,offset,len);
      offset=0;
      }
    DrawText(g,x,y,Decode(text,offset,len));
    }

  public int TextWidth(byte[] text, int len)
    {
    return PhoneFont.stringWidth(Decode(text,0,len));
    }

  public int TextWidth(String str)
    {
    return PhoneFont.stringWidth(str);
    }

  public int CharWidth(byte aChar)
    {
    // The byte is masked to 0..255 so that negative Java bytes index the upper half of the map.
    return PhoneFont.charWidth(CharMap.charAt(aChar&0xff));
    }

  private String Decode(byte[] text, int offset, int len)
    {
    char[] chars=new char[len];
    for (int Count1=0; Count1<len; Count1++)
      chars[Count1]=CharMap.charAt(text[offset+Count1]&0xff);
    return new String(chars);
    }
  }
