/*
 * Shared helpers for drawing message boxes and a busy symbol onto Displayable1's screen buffer,
 * requesting repaints of MIDlet1.Canvas, running the eye-guard and auto-sleep timers, and loading
 * and saving reader options. Message strings come from resstr, which is loaded once from a UTF-8
 * resource when the class is first used. Each drawing helper here draws inside screenLock and asks
 * for a repaint only after leaving it. LoadGlobalOptions and SaveGlobalOptions share one record
 * layout in the Options record store, so a field added to one must be added to the other at the
 * same place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class Common
  {
  /**
   * Built while the class initializes; it is null when the resource can't be read, and then every
   * resstr[...] lookup here throws NullPointerException.
   */
  public static String[] resstr=LoadStrings();
  public static int      INITPHASE=0;
  /**
   * Guards Displayable1.ScreenGraphics; each drawing helper in this class holds it while drawing.
   */
  public static Object   screenLock=new Object();
  /**
   * DrawBox never makes a box narrower than SplashWidth or lower than SplashHeight.
   */
  public static int      SplashWidth;
  public static int      SplashHeight;
  /**
   * ShowInfo shows this byte count divided by 1024, as kilobytes.
   */
  public static long     spaceAvailable;
  /**
   * Indexed by the rotation mode 0..3 in GetRotatedImage, for 0, 90, 180 and 270 degrees.
   */
  private static final int[] ROTATIONS={Sprite.TRANS_NONE,Sprite.TRANS_ROT90,Sprite.TRANS_ROT180,Sprite.TRANS_ROT270};

  //res/Common.resstr: one string a line, UTF-8
  private static String[] LoadStrings()
    {
    try
      {
      InputStreamReader in=new InputStreamReader(Common.class.getResourceAsStream("/res/Common.resstr"),"UTF-8");
      Vector lines=new Vector();
      StringBuffer sb=new StringBuffer();
      int ch;
      // Reads one character at a time: each '\n' closes a line and each '\r' is dropped, so LF and
      // CRLF line ends give the same strings.
      while ((ch=in.read())>=0)
        if (ch=='\n')
          {
          lines.addElement(sb.toString());
          sb.setLength(0);
          }
          else
          if (ch!='\r')
            sb.append((char)ch);
      in.close();
      String[] res=new String[lines.size()];
      lines.copyInto(res);
      return res;
      } catch (Exception e) { return null; }
    }

  //a box with the lines in the font, centred on the screen
  public static void DrawBox(TMyFont font, String[] lines)
    {
    // The box grows to the widest line plus 8 pixels of margin. Its height allows one pixel of gap
    // per line plus 4, so three lines of a 12-pixel font need max(SplashHeight, 3*13+4=43).
    int w=SplashWidth;
    for (int Count1=0; Count1<lines.length; Count1++)
      w=Math.max(w,font.TextWidth(lines[Count1])+8);
    int h=Math.max(SplashHeight,lines.length*(font.height+1)+4);
    synchronized (screenLock)
      {
      Graphics g=Displayable1.ScreenGraphics;
      // Centred on the screen; a box larger than the screen gets a negative corner and is clipped.
      int x=(Displayable1.ScreenWidth-w)/2;
      int y=(Displayable1.ScreenHeight-h)/2;
      // The clip is reset to the full screen so that no clip set earlier on this shared Graphics
      // cuts the box.
      g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      g.setColor(font.backgroundColor);
      g.fillRect(x,y,w,h);
      g.setColor(font.textColor);
      // The outline uses the text colour, and w-1 and h-1 keep it inside the filled rectangle.
      g.drawRect(x,y,w-1,h-1);
      // Each line is centred horizontally, and the block of lines is centred vertically within the
      // box.
      for (int Count1=0; Count1<lines.length; Count1++)
        font.DrawText(g,x+(w-font.TextWidth(lines[Count1]))/2,y+(h-lines.length*(font.height+1))/2+Count1*(font.height+1),lines[Count1]);
      }
    // The repaint is requested after screenLock is released.
    ForceRepaint();
    }

  public static void DrawSplash(String text)
    {
    // A one-line box in the menu font.
    DrawBox(TMenu.font,new String[]{text});
    }

  public static void DrawHourGlasses()
    {
    synchronized (screenLock)
      {
      Graphics g=Displayable1.ScreenGraphics;
      // Draws a 17x23 white box with a black outline and two triangles whose tips meet at the
      // screen centre.
      int x=Displayable1.ScreenWidth/2;
      int y=Displayable1.ScreenHeight/2;
      g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(x-8,y-11,17,23);
      g.setColor(0);
      g.drawRect(x-8,y-11,16,22);
      g.fillTriangle(x-6,y-9,x+6,y-9,x,y);
      g.fillTriangle(x-6,y+9,x+6,y+9,x,y);
      }
    ForceRepaint();
    }

  public static void BlitToScreen(int x, int y, Image img)
    {
    synchronized (screenLock)
      {
      // With the full-screen clip, img is drawn with its top-left corner at x,y wherever that
      // falls on the buffer.
      Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      Displayable1.ScreenGraphics.drawImage(img,x,y,Graphics.TOP|Graphics.LEFT);
      }
    ForceRepaint();
    }

  public static void ForceRepaint()
    {
    MIDlet1.Canvas.repaint();
    }

  public static void ForceRepaint(int x, int y, int w, int h)
    {
    // Only mode 0 repaints just the given rectangle; any other landscape mode repaints the whole
    // canvas.
    if (Displayable1.screenLandscapeMode==0)
      MIDlet1.Canvas.repaint(x,y,w,h);
      else
      ForceRepaint();
    }

  //the screen turned mode x 90 degrees
  public static Image GetRotatedImage(int mode, Image img, Graphics g)
    {
    // Mode 0 returns the same image. Modes 1..3 make a rotated copy through ROTATIONS, and a mode
    // outside 0..3 throws ArrayIndexOutOfBoundsException.
    if (mode==0)
      return img;
    return Image.createImage(img,0,0,img.getWidth(),img.getHeight(),ROTATIONS[mode]);
    }

  public static void SetLight(int light)
    {
    // Only the value 1 does anything: it asks for the backlight for Integer.MAX_VALUE
    // milliseconds, which in effect keeps it lit.
    if (light==1)
      Display.getDisplay(MIDlet1.instance).flashBacklight(Integer.MAX_VALUE);
    }

  public static void CheckAutoSleepAndLight()
    {
    long now=System.currentTimeMillis();
    // Eye guard fires when it is enabled, no task runs (Task 0) and g_EyeGuard minutes have passed
    // since EyeGuardTime; g_EyeGuard 20 waits 1,200,000 ms. It then shows a message, restarts the
    // timer and sets RedrawPageTime three seconds ahead.
    if ((Displayable1.g_EyeGuard!=0) && (Displayable1.Task==0) && (now-Displayable1.EyeGuardTime>Displayable1.g_EyeGuard*60000L))
      {
      Displayable1.EyeGuardTime=now;
      DrawSplash(resstr[26]);
      Displayable1.RedrawPageTime=now+3000;
      }
    // After g_AutoSleep minutes without a key press, the active job is stopped and
    // flashBacklight(0) switches the light off. Until then, each call reapplies the light setting.
    if ((Displayable1.g_AutoSleep!=0) && (now-Displayable1.LastKeyPress>Displayable1.g_AutoSleep*60000L))
      {
      MIDlet1.Canvas.StopActiveJob();
      Display.getDisplay(MIDlet1.instance).flashBacklight(0);
      }
      else
      SetLight(Displayable1.g_Light);
    }

  public static void ShowInfo()
    {
    String name=Displayable1.CurrentFileName;
    // At least 1, so the percentage below never divides by zero.
    int length=Math.max(1,Displayable1.TextFile.Length);
    // Positions are counted in 128-byte steps numbered from 1. With ReadOffsetStart 1000 and
    // Length 5000 the lines read 8/40 and 20%. Only the part of the name after the last '/' is
    // shown.
    DrawBox(TMenu.font,new String[]{resstr[30]+name.substring(name.lastIndexOf('/')+1),
      resstr[57]+(Displayable1.ReadOffsetStart/128+1)+"/"+(length/128+1),
      (int)(Displayable1.ReadOffsetStart*100L/length)+"%",
      resstr[31]+(Displayable1.FurthestOffset/128+1),
      resstr[32]+Runtime.getRuntime().freeMemory()/1024+" KB",
      resstr[33]+spaceAvailable/1024+" KB",
      resstr[34]+TStatusBar.Clock(),
      resstr[35]});
    }

  public static void ShowLockScreen()
    {
    DrawBox(TMenu.font,new String[]{resstr[36],resstr[37]});
    }

  public static boolean LoadGlobalOptions()
    {
    // Defaults are set first, so a missing or unreadable record still leaves usable settings.
    // Fields read before a failure keep their loaded values.
    Displayable1.CurrentFileName="";
    Displayable1.g_FontId=TMenu.font.Id;
    Displayable1.g_YSpacing=1;
    Displayable1.g_LeftBorder=true;
    Displayable1.g_TopBorder=true;
    Displayable1.g_Font_ColorId=0;
    Displayable1.g_Background_ColorId=1;
    Displayable1.g_Background_ColorId2=1;
    Displayable1.g_Wave_ColorId=7;
    Displayable1.g_AutoScrollSpeed[0]=1000;
    Displayable1.g_AutoScrollSpeed[1]=2000;
    Displayable1.g_AutoScrollSpeed[2]=3000;
    try
      {
      // With false, openRecordStore throws when the store doesn't exist; the catch then makes the
      // method return false.
      RecordStore rs=RecordStore.openRecordStore("Options",false);
      // The record is copied into memory, which lets the store be closed before parsing.
      DataInputStream in=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      // The read order must match SaveGlobalOptions exactly: the file name, the font id, three
      // auto-scroll speeds, thirteen bytes, then thirteen booleans. A record that is too short
      // throws and gives false.
      Displayable1.CurrentFileName=in.readUTF();
      Displayable1.g_FontId=in.readInt();
      for (int Count1=0; Count1<3; Count1++)
        Displayable1.g_AutoScrollSpeed[Count1]=in.readInt();
      Displayable1.g_AutoSleep=in.readByte();
      Displayable1.g_EyeGuard=in.readByte();
      Displayable1.g_YSpacing=in.readByte();
      Displayable1.g_UpperCase=in.readByte();
      Displayable1.g_CodePage=in.readByte();
      Displayable1.g_Light=in.readByte();
      Displayable1.g_StatusBar=in.readByte();
      Displayable1.g_Font_ColorId=in.readByte();
      Displayable1.g_Background_ColorId=in.readByte();
      Displayable1.g_Background_ColorId2=in.readByte();
      Displayable1.g_Wave_ColorId=in.readByte();
      Displayable1.g_SlideShowMode=in.readByte();
      Displayable1.g_landscapeMode=in.readByte();
      Displayable1.g_XSpacing=in.readBoolean();
      Displayable1.g_TrimCRLF=in.readBoolean();
      Displayable1.g_TrimSpaces=in.readBoolean();
      Displayable1.g_RemoveCuts=in.readBoolean();
      Displayable1.g_CutWords=in.readBoolean();
      Displayable1.g_ScroollBar=in.readBoolean();
      Displayable1.g_Negative=in.readBoolean();
      Displayable1.g_LeftBorder=in.readBoolean();
      Displayable1.g_TopBorder=in.readBoolean();
      Displayable1.g_Indent=in.readBoolean();
      Displayable1.g_NoAccents=in.readBoolean();
      Displayable1.g_R2L=in.readBoolean();
      Displayable1.g_KeysRotate=in.readBoolean();
      // true only when every field was read.
      return true;
      } catch (Exception e) { return false; }
    }

  //loading: no book name is stored, so a crash while opening starts next time with nofile.txt
  public static void SaveGlobalOptions(boolean loading)
    {
    try
      {
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(bytes);
      out.writeUTF(loading ? "" : Displayable1.CurrentFileName);
      out.writeInt(Displayable1.g_FontId);
      for (int Count1=0; Count1<3; Count1++)
        out.writeInt(Displayable1.g_AutoScrollSpeed[Count1]);
      byte[] b={Displayable1.g_AutoSleep,Displayable1.g_EyeGuard,Displayable1.g_YSpacing,Displayable1.g_UpperCase,
        Displayable1.g_CodePage,Displayable1.g_Light,Displayable1.g_StatusBar,Displayable1.g_Font_ColorId,
        Displayable1.g_Background_ColorId,Displayable1.g_Background_ColorId2,Displayable1.g_Wave_ColorId,
        Displayable1.g_SlideShowMode,Displayable1.g_landscapeMode};
      // out.write stores the thirteen values raw, one byte each, matching the readByte calls in
      // LoadGlobalOptions.
      out.write(b);
      boolean[] f={Displayable1.g_XSpacing,Displayable1.g_TrimCRLF,Displayable1.g_TrimSpaces,Displayable1.g_RemoveCuts,
        Displayable1.g_CutWords,Displayable1.g_ScroollBar,Displayable1.g_Negative,Displayable1.g_LeftBorder,
        Displayable1.g_TopBorder,Displayable1.g_Indent,Displayable1.g_NoAccents,Displayable1.g_R2L,Displayable1.g_KeysRotate};
      // One writeBoolean per flag, in the order LoadGlobalOptions reads them.
      for (int Count1=0; Count1<f.length; Count1++)
        out.writeBoolean(f[Count1]);
      byte[] data=bytes.toByteArray();
      RecordStore rs=RecordStore.openRecordStore("Options",true);
      // An empty store gets the record added, which makes it record 1; otherwise record 1 is
      // overwritten, so the store keeps a single options record.
      if (rs.getNumRecords()==0)
        rs.addRecord(data,0,data.length);
        else
        rs.setRecord(1,data,0,data.length);
      rs.closeRecordStore();
      } catch (Exception e) {}
    }
  }
