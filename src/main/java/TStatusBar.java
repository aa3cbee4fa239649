/*
 * Draws a one-line status bar with the reading position, as page-of-pages and percent, and an
 * hour:minute clock, across the top or bottom of the screen. Draw paints the strip and records the
 * minute it showed. RedrawIdle compares the current minute with that record, so it repaints only
 * when the shown clock has gone stale. It draws under the shared screen lock and then forces a
 * repaint.
 */
import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TStatusBar
  {
  public static int  StatusBarHeight;
  private static int LastMinute=-1;

  public static String Clock()
    {
    Calendar c=Calendar.getInstance();
    int minute=c.get(Calendar.MINUTE);
    // Only the minute is zero-padded, so 9:05 rather than 09:05.
    return c.get(Calendar.HOUR_OF_DAY)+(minute<10 ? ":0" : ":")+minute;
    }

  //page of pages, percent and clock
  private static void Draw(Graphics g)
    {
    TMyFont font=TMenu.font;
    // A setting of 1 puts the bar at the top; any other nonzero value puts it at the bottom.
    int y=(Displayable1.g_StatusBar==1) ? 0 : Displayable1.ScreenHeight-StatusBarHeight;
    // The floor of 1 keeps the page count and percent from dividing by zero on empty text.
    int length=Math.max(1,Displayable1.TextFile.Length);
    String clock=Clock();
    g.setClip(0,y,Displayable1.ScreenWidth,StatusBarHeight);
    g.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId2]);
    g.fillRect(0,y,Displayable1.ScreenWidth,StatusBarHeight);
    y+=(StatusBarHeight-font.height)/2;
    // Pages are 128-unit blocks: offset 300 in length 1000 gives 3/8 and 30%; the long multiply
    // keeps offset*100 from overflowing int.
    font.DrawText(g,2,y,Common.resstr[57]+(Displayable1.ReadOffsetStart/128+1)+"/"+(length/128+1)+" "+(int)(Displayable1.ReadOffsetStart*100L/length)+"%");
    font.DrawText(g,Displayable1.ScreenWidth-2-font.TextWidth(clock),y,clock);
    // Restores the full-screen clip so later drawing is not confined to the bar.
    g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
    LastMinute=Calendar.getInstance().get(Calendar.MINUTE);
    }

  public static void DrawToNewPage(Graphics g, Image img)
    {
    if (Displayable1.g_StatusBar!=0)
      Draw(g);
    }

  //while reading: redraws it on screen when the minute changes
  public static void RedrawIdle()
    {
    if ((Displayable1.g_StatusBar==0) || (Calendar.getInstance().get(Calendar.MINUTE)==LastMinute))
      return;
    synchronized (Common.screenLock)
      {
      Draw(Displayable1.ScreenGraphics);
      }
    Common.ForceRepaint();
    }
  }
