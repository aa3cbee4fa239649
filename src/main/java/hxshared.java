/*
 * Shared helpers for the reader. They hold the colour table that colour ids index into and read
 * application properties, optionally decoded through TCPMan. They also load bundled images, invert
 * screen pixels and convert between strings and UTF-8 bytes, falling back to the platform
 * encoding. isKey maps logical action names to key presses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class hxshared
  {
  //black, white, grey, silver, sepia, dark blue, dark green, dark red, yellow, light blue
  public static final int[] STDCOLORSLIST={0x000000,0xFFFFFF,0x808080,0xC0C0C0,0xF4ECD8,0x000080,0x006400,0x800000,0xFFFF80,0xC0E0FF};

  private static final String[] KEYNAMES={"STATISTICS","GOTO","SEARCH","ROTATE","DELAYPAGE","SLIDESHOW1","SLIDESHOW2","SLIDESHOW3","SPECIALACTION"};
  private static final int[] KEYCODES={Canvas.KEY_NUM0,Canvas.KEY_NUM7,Canvas.KEY_POUND,Canvas.KEY_STAR,Canvas.KEY_NUM5,Canvas.KEY_NUM1,Canvas.KEY_NUM3,Canvas.KEY_NUM9,Canvas.KEY_POUND};

  public static final void gc()
    {
    System.gc();
    }

  public static final void sleep(long ms)
    {
    try
      {
      // An interruption is swallowed, so the sleep may end early without notice.
      Thread.sleep(ms);
      } catch (InterruptedException e) {}
    }

  public static final String GetConfigProperty(String name)
    {
    return MIDlet1.instance.getAppProperty(name);
    }

  public static final String GetDecodedConfigProperty(String name)
    {
    String s=GetConfigProperty(name);
    return s==null ? null : TCPMan.UniDecode(s);
    }

  public static final Image LoadResImage(String name) throws Exception
    {
    // The first nine characters of the name are dropped and the rest is loaded from the resource
    // root.
    return Image.createImage("/"+name.substring(9));
    }

  public static final void InvertPixels(int x, int y, int w, int h, Image img, Graphics g)
    {
    // One row buffer is reused for every line, so memory stays at w ints whatever h is.
    int[] line=new int[w];
    for (int Count1=0; Count1<h; Count1++)
      {
      img.getRGB(line,0,w,x,y+Count1,w,1);
      for (int Count2=0; Count2<w; Count2++)
        line[Count2]^=0x00FFFFFF;
      g.drawRGB(line,0,w,x,y+Count1,w,1,false);
      }
    }

  public static final byte[] StringToByteArray(String s)
    {
    try
      {
      // If UTF-8 is unsupported the platform default encoding is used instead.
      return s.getBytes("UTF-8");
      } catch (Exception e) { return s.getBytes(); }
    }

  public static final String ByteArrayToString(byte[] buf, int off, int len)
    {
    try
      {
      return new String(buf,off,len,"UTF-8");
      } catch (Exception e) { return new String(buf,off,len); }
    }

  public static final boolean isKey(String name, int key, int gameAction, boolean inMenu)
    {
    // In menus left and right act as cancel and select; while reading they also page up and down.
    if (name.equals("UP"))
      return (gameAction==Canvas.UP) || (!inMenu && (gameAction==Canvas.LEFT));
    if (name.equals("DOWN"))
      return (gameAction==Canvas.DOWN) || (!inMenu && (gameAction==Canvas.RIGHT));
    if (name.equals("SELECT"))
      return (gameAction==Canvas.FIRE) || (inMenu && (gameAction==Canvas.RIGHT));
    if (name.equals("CANCEL"))
      return (key==-7) || (inMenu && (gameAction==Canvas.LEFT));
    // Other names are looked up in the parallel name and code arrays; SEARCH and SPECIALACTION
    // share the pound key, and an unknown name gives false.
    for (int Count1=0; Count1<KEYNAMES.length; Count1++)
      if (KEYNAMES[Count1].equals(name))
        return key==KEYCODES[Count1];
    return false;
    }
  }
