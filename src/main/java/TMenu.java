/*
 * Keeps one menu open at a time in static state and draws it as a centred box over the page image.
 * Each Switch method builds the item labels and hands them to Open, which clamps the selection,
 * sets Displayable1.Task to 3 and draws. KeyDown then consumes the pending Displayable1.KeyAction,
 * moves the selection or calls Select or Back, and redraws only while Task is still 3. The layout
 * menu reads and writes the Displayable1 option fields by item index through GetOption and
 * SetOption. CloseMenu applies any pending layout change to the page loader and saves the options.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

//menus drawn over the page
public class TMenu
  {
  public static TMyFont font;
  /**
   * Width of the label column; ButtonWidth is the value column to its right in the layout menu,
   * and the box is their sum.
   */
  public static int     MenuLayoutWidth;
  public static int     ButtonWidth;
  /**
   * Item rows shown under the title; Draw moves TopItem so the selection stays among them.
   */
  public static int     MaxVisibleMenuItems;

  /**
   * Values held in MenuId, which picks the branch in Select, Back and Draw.
   */
  private static final int MAINMENU=0, BOOKMARKSMENU=1, LAYOUTMENU=2, FILESMENU=3;
  private static int      MenuId;
  private static String   Title;
  private static String[] Items;
  private static int      Selected;
  /**
   * Index of the first item drawn; Draw keeps it at most Selected and within MaxVisibleMenuItems
   * below it.
   */
  private static int      TopItem;
  /**
   * URLs behind the files menu items, in the same order as the labels; Folder is the listed
   * folder, or null for the card's roots.
   */
  private static Vector   Files;
  private static String   Folder;

  //the layout menu: option ranges; item 4 is the font, 7 the text colour
  private static final int[] LAYOUTMIN= {0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,250,250,250,0,0,0,0,0};
  /**
   * The three arrays are indexed by layout item, 30 in all. Select adds the step and wraps past
   * the maximum to the minimum: item 22 at 4000 becomes 4250, which is over 4000, so it becomes
   * 250.
   */
  private static final int[] LAYOUTMAX= {3,1,1,1,11,1,9,9,9,9,5,1,1,1,1,1,1,1,1,2,1,2,4000,4000,4000,3,1,1,60,60};
  private static final int[] LAYOUTSTEP={1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,250,250,250,1,1,1,5,5};

  private static void Open(int id, String title, String[] items, int sel)
    {
    MenuId=id;
    Title=title;
    Items=items;
    // An empty list gives min(sel,-1) = -1, which max raises to 0; a selection past the end lands
    // on the last item.
    Selected=Math.max(Math.min(sel,items.length-1),0);
    // Draw moves TopItem from 0 down as far as the selection needs.
    TopItem=0;
    // Task 3 is the state in which KeyDown redraws the menu.
    Displayable1.Task=3;
    Draw();
    }

  public static void SwitchToMainMenu(int sel)
    {
    // Items are in the order Select tests them: 0 files, 1 bookmarks, 2 layout, 3 exit. Back
    // passes the index of the submenu being left, so the selection returns to that item.
    Open(MAINMENU,Common.resstr[0],new String[]{Common.resstr[1],Common.resstr[2],Common.resstr[3],Common.resstr[4]},sel);
    }

  public static void SwitchToBookmarksMenu(boolean fromText)
    {
    // Back reads this flag: from the main menu it returns there, from the page it leaves the
    // menus.
    Displayable1.BookmarksReturnToMenu=!fromText;
    String[] items=new String[13];
    items[0]=Common.resstr[5];
    items[1]=Common.resstr[6];
    items[2]=Common.resstr[7];
    // Items 3 to 12 hold bookmark slots 0 to 9, so a slot is always Selected-3; an empty slot
    // shows resstr[8].
    for (int Count1=0; Count1<10; Count1++)
      items[3+Count1]=Displayable1.BookMarkText[Count1]==null ? Common.resstr[8] : Displayable1.BookMarkText[Count1];
    Open(BOOKMARKSMENU,Common.resstr[2],items,0);
    }

  public static void SwitchToLayoutMenu(int sel)
    {
    String[] items=new String[LAYOUTMAX.length];
    // Item i takes its title from resstr[120+i].
    for (int Count1=0; Count1<items.length; Count1++)
      items[Count1]=Common.resstr[120+Count1];
    Open(LAYOUTMENU,Common.resstr[3],items,sel);
    }

  //the card's roots when folder is null
  private static void SwitchToFilesMenu(String folder)
    {
    Folder=folder;
    Files=TMyMMCFile.List(folder);
    String[] items=new String[Files.size()];
    for (int Count1=0; Count1<items.length; Count1++)
      {
      String url=(String)Files.elementAt(Count1);
      items[Count1]=url.substring(url.lastIndexOf('/',url.length()-2)+1);
      }
    Open(FILESMENU,folder==null ? Common.resstr[27] : folder.substring(8),items,0);
    }

  public static boolean CloseMenu()
    {
    // Set by Select when a layout item that changes the laid-out text was stepped.
    if (Displayable1.NeedReindex)
      {
      Displayable1.NeedReindex=false;
      // Reapplies the orientation, gives the loader a font built from the current font id, case
      // and code page, then saves the global and per-file options.
      Displayable1.SetLandscapeMode(Displayable1.g_landscapeMode,false);
      Displayable1.PageLoader.SetNewParameters(TFontManager.CreateFontByIndex(TFontManager.GetFontIndexById(Displayable1.g_FontId),Displayable1.g_UpperCase,Displayable1.g_CodePage));
      Common.SaveGlobalOptions(false);
      Displayable1.SaveFileOptions();
      }
    return Displayable1.PageLoader.isIdle();
    }

  public static void KeyDown()
    {
    // The action is cleared at once so that the same press is not handled twice.
    byte key=Displayable1.KeyAction;
    Displayable1.KeyAction=0;
    // With no items only back (4) is handled, because up and down take a remainder by
    // Items.length, which would divide by zero.
    if ((key==0) || (Items.length==0) && (key!=4))
      return;
    switch (key)
      {
      case 1:
        // Adds length-1 instead of subtracting 1 so the remainder stays non-negative: with 5
        // items, 0 becomes (0+4)%5 = 4.
        Selected=(Selected+Items.length-1)%Items.length;
        break;
      case 3:
        Selected=(Selected+1)%Items.length;
        break;
      case 2:
        Select();
        break;
      case 4:
        Back();
        break;
      // Overwrites a bookmark slot with the current position even if it is set, whereas Select
      // jumps to a set slot.
      case 8:
        if ((MenuId==BOOKMARKSMENU) && (Selected>=3))
          {
          Displayable1.SetBookMark(Selected-3,Displayable1.GetBookmarkText(),Displayable1.ReadOffsetStart);
          Items[Selected]=Displayable1.BookMarkText[Selected-3];
          }
      }
    // Select or Back may have moved on to the page, a form or a preview, and the menu must not be
    // drawn over that.
    if (Displayable1.Task==3)
      Draw();
    }

  private static void Select()
    {
    switch (MenuId)
      {
      // Each branch opens a menu that starts at item 0, so once one branch runs none of the later
      // checks match.
      case MAINMENU:
        if (Selected==0)
          SwitchToFilesMenu(null);
        if (Selected==1)
          SwitchToBookmarksMenu(false);
        if (Selected==2)
          SwitchToLayoutMenu(0);
        if (Selected==3)
          MIDlet1.quitApp();
        break;

      case BOOKMARKSMENU:
        // The form is prefilled with the current page, counting 128-byte pages from 1: offset 256
        // gives 256/128+1 = 3.
        if (Selected==0)
          TInputForm.ShowInputForm(Common.resstr[55],TextField.NUMERIC,String.valueOf(Displayable1.ReadOffsetStart/128+1),(byte)0);
          else
          if (Selected==1)
            TInputForm.ShowInputForm(Common.resstr[56],TextField.ANY,Displayable1.LastSearchString,(byte)4);
            else
            {
            // Pending layout changes are applied before the page moves.
            CloseMenu();
            if (Selected==2)
              Displayable1.GotoFurthestRead();
              else
              if (Displayable1.BookMarkText[Selected-3]!=null)
                Displayable1.GotoBookMark(Selected-3);
                else
                {
                // An empty slot takes the current position, and its label is updated in place.
                Displayable1.SetBookMark(Selected-3,Displayable1.GetBookmarkText(),Displayable1.ReadOffsetStart);
                Items[Selected]=Displayable1.BookMarkText[Selected-3];
                }
            }
        break;

      case LAYOUTMENU:
        // Steps the option and wraps it to its minimum; for a yes/no item (max 1) each press
        // toggles it.
        int value=GetOption(Selected)+LAYOUTSTEP[Selected];
        SetOption(Selected,value>LAYOUTMAX[Selected] ? LAYOUTMIN[Selected] : value);
        // Items 0 to 20 and 25 change how the text is laid out, so CloseMenu must rebuild the
        // page; items 21 to 24 and 26 to 29 do not.
        if ((Selected<=20) || (Selected==25))
          Displayable1.NeedReindex=true;
        // Item 4 is the font and item 7 the text colour.
        if ((Selected==4) || (Selected==7))
          ShowPreview();
        break;

      case FILESMENU:
        String url=(String)Files.elementAt(Selected);
        // Folder URLs end with "/" and open another files menu; any other URL closes the menu and
        // opens that file.
        if (url.endsWith("/"))
          SwitchToFilesMenu(url);
          else
          {
          CloseMenu();
          Displayable1.OpenFile(url);
          }
      }
    }

  private static void Back()
    {
    switch (MenuId)
      {
      case MAINMENU:
        Displayable1.TaskStep=0;
        Displayable1.Task=16;
        break;
      case BOOKMARKSMENU:
        // The flag was set by SwitchToBookmarksMenu: from the main menu, back returns to it with
        // its bookmarks item selected.
        if (Displayable1.BookmarksReturnToMenu)
          SwitchToMainMenu(1);
          else
          {
          Displayable1.TaskStep=0;
          Displayable1.Task=16;
          }
        break;
      case LAYOUTMENU:
        SwitchToMainMenu(2);
        break;
      case FILESMENU:
        if (Folder==null)
          SwitchToMainMenu(0);
          else
          SwitchToFilesMenu(Folder.indexOf('/',8)==Folder.length()-1 ? null : Folder.substring(0,Folder.lastIndexOf('/',Folder.length()-2)+1));
      }
    }

  //a line in the new font and colours for a moment, then the layout menu again (tasks 18 and 20)
  private static void ShowPreview()
    {
    Common.DrawBox(TFontManager.CreateFontByIndex(TFontManager.GetFontIndexById(Displayable1.g_FontId),Displayable1.g_UpperCase,Displayable1.g_CodePage),new String[]{Common.resstr[38]});
    // The preview stays for 1500 ms.
    Displayable1.RedrawPageTime=System.currentTimeMillis()+1500;
    Displayable1.Task=Selected==4 ? 18 : 20;
    }

  private static String Fit(String s, int width)
    {
    // Drops one character at a time from the end until the text fits; the result can be empty.
    while ((s.length()>0) && (font.TextWidth(s)>width))
      s=s.substring(0,s.length()-1);
    return s;
    }

  private static void Draw()
    {
    // A row is the font height plus a 1-pixel gap. The box holds the title row and
    // MaxVisibleMenuItems rows plus 2 pixels, and is centred on the screen.
    int rowHeight=font.height+1;
    int width=MenuLayoutWidth+ButtonWidth;
    int height=(MaxVisibleMenuItems+1)*rowHeight+2;
    int x=(Displayable1.ScreenWidth-width)/2;
    int y=(Displayable1.ScreenHeight-height)/2;
    // Keeps the selection in view: with 5 visible rows and Selected 7, TopItem becomes 7-5+1 = 3,
    // showing items 3 to 7.
    if (Selected<TopItem)
      TopItem=Selected;
    if (Selected>=TopItem+MaxVisibleMenuItems)
      TopItem=Selected-MaxVisibleMenuItems+1;
    // All drawing into the shared screen image happens under Common.screenLock.
    synchronized (Common.screenLock)
      {
      Graphics g=Displayable1.ScreenGraphics;
      g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
      g.setColor(font.backgroundColor);
      g.fillRect(x,y,width,height);
      g.setColor(font.textColor);
      g.drawRect(x,y,width-1,height-1);
      g.drawLine(x,y+rowHeight,x+width-1,y+rowHeight);
      font.DrawText(g,x+2,y+1,Fit(Title,width-4));
      for (int Count1=TopItem; (Count1<Items.length) && (Count1<TopItem+MaxVisibleMenuItems); Count1++)
        {
        // Items start one row below the title, plus 2 pixels for the border and separator line.
        int rowY=y+2+(Count1-TopItem+1)*rowHeight;
        // In the layout menu the label is limited to the label column, leaving the value column
        // free.
        font.DrawText(g,x+2,rowY,Fit(Items[Count1],(MenuId==LAYOUTMENU ? MenuLayoutWidth : width)-4));
        g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
        if (MenuId==LAYOUTMENU)
          {
          int value=GetOption(Count1);
          g.setColor(font.textColor);
          g.drawRect(x+MenuLayoutWidth,rowY,ButtonWidth-3,rowHeight-2);
          // Items 6 to 9 hold colour indexes and are shown as a filled swatch of that colour
          // instead of text.
          if ((Count1>=6) && (Count1<=9))
            {
            g.setColor(hxshared.STDCOLORSLIST[value]);
            g.fillRect(x+MenuLayoutWidth+2,rowY+2,ButtonWidth-6,rowHeight-5);
            }
            else
            font.DrawText(g,x+MenuLayoutWidth+2,rowY,Fit(OptionText(Count1,value),ButtonWidth-6));
          g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
          }
        // In the layout menu the highlight covers only the label column.
        if (Count1==Selected)
          hxshared.InvertPixels(x+1,rowY-1,(MenuId==LAYOUTMENU ? MenuLayoutWidth : width)-2,rowHeight,Displayable1.ScreenImage,g);
        }
      }
    // The image is drawn first, then a repaint is requested.
    Common.ForceRepaint();
    }

  /**
   * Turns an option value into its shown text. For example item 25 gives 0, 90, 180 or 270 for
   * values 0 to 3. Items 19 and 21 show resstr[9] for 0. Yes/no items fall to resstr[9+value],
   * that is 9 for 0 and 10 for 1.
   */
  private static String OptionText(int item, int value)
    {
    switch (item)
      {
      case 0:
        return Common.resstr[16+value];
      case 4:
        return TFontManager.FontNames[value];
      case 10: case 22: case 23: case 24:
        return String.valueOf(value);
      case 19:
        return Common.resstr[value==0 ? 9 : 10+value];
      case 21:
        return Common.resstr[value==0 ? 9 : 12+value];
      case 25:
        return String.valueOf(value*90);
      case 27:
        return Common.resstr[value==0 ? 15 : 10];
      case 28: case 29:
        return value==0 ? Common.resstr[9] : value+Common.resstr[25];
      }
    return Common.resstr[9+value];
    }

  /**
   * Yes/no fields come back as 0 or 1, and the font as its index in the TFontManager list; the
   * default branch covers item 29.
   */
  private static int GetOption(int item)
    {
    switch (item)
      {
      case 0:  return Displayable1.g_CodePage;
      case 1:  return Displayable1.g_UpperCase;
      case 2:  return Displayable1.g_NoAccents ? 1 : 0;
      case 3:  return Displayable1.g_R2L ? 1 : 0;
      case 4:  return TFontManager.GetFontIndexById(Displayable1.g_FontId);
      case 5:  return Displayable1.g_Negative ? 1 : 0;
      case 6:  return Displayable1.g_Background_ColorId;
      case 7:  return Displayable1.g_Font_ColorId;
      case 8:  return Displayable1.g_Background_ColorId2;
      case 9:  return Displayable1.g_Wave_ColorId;
      case 10: return Displayable1.g_YSpacing;
      case 11: return Displayable1.g_XSpacing ? 1 : 0;
      case 12: return Displayable1.g_LeftBorder ? 1 : 0;
      case 13: return Displayable1.g_TopBorder ? 1 : 0;
      case 14: return Displayable1.g_Indent ? 1 : 0;
      case 15: return Displayable1.g_TrimCRLF ? 1 : 0;
      case 16: return Displayable1.g_TrimSpaces ? 1 : 0;
      case 17: return Displayable1.g_RemoveCuts ? 1 : 0;
      case 18: return Displayable1.g_CutWords ? 1 : 0;
      case 19: return Displayable1.g_StatusBar;
      case 20: return Displayable1.g_ScroollBar ? 1 : 0;
      case 21: return Displayable1.g_SlideShowMode;
      case 22: case 23: case 24:
               return Displayable1.g_AutoScrollSpeed[item-22];
      case 25: return Displayable1.g_landscapeMode;
      case 26: return Displayable1.g_KeysRotate ? 1 : 0;
      case 27: return Displayable1.g_Light;
      case 28: return Displayable1.g_AutoSleep;
      default: return Displayable1.g_EyeGuard;
      }
    }

  /**
   * The inverse of GetOption: any non-zero value means on for yes/no fields. Most values are
   * stored as bytes, but the scroll speeds go into an int array because their range, 250 to 4000,
   * does not fit in a byte.
   */
  private static void SetOption(int item, int value)
    {
    boolean on=value!=0;
    switch (item)
      {
      case 0:  Displayable1.g_CodePage=(byte)value; break;
      case 1:  Displayable1.g_UpperCase=(byte)value; break;
      case 2:  Displayable1.g_NoAccents=on; break;
      case 3:  Displayable1.g_R2L=on; break;
      case 4:  Displayable1.g_FontId=TFontManager.FontIds[value]; break;
      case 5:  Displayable1.g_Negative=on; break;
      case 6:  Displayable1.g_Background_ColorId=(byte)value; break;
      case 7:  Displayable1.g_Font_ColorId=(byte)value; break;
      case 8:  Displayable1.g_Background_ColorId2=(byte)value; break;
      case 9:  Displayable1.g_Wave_ColorId=(byte)value; break;
      case 10: Displayable1.g_YSpacing=(byte)value; break;
      case 11: Displayable1.g_XSpacing=on; break;
      case 12: Displayable1.g_LeftBorder=on; break;
      case 13: Displayable1.g_TopBorder=on; break;
      case 14: Displayable1.g_Indent=on; break;
      case 15: Displayable1.g_TrimCRLF=on; break;
      case 16: Displayable1.g_TrimSpaces=on; break;
      case 17: Displayable1.g_RemoveCuts=on; break;
      case 18: Displayable1.g_CutWords=on; break;
      case 19: Displayable1.g_StatusBar=(byte)value; break;
      case 20: Displayable1.g_ScroollBar=on; break;
      case 21: Displayable1.g_SlideShowMode=(byte)value; break;
      case 22: case 23: case 24:
               Displayable1.g_AutoScrollSpeed[item-22]=value; break;
      case 25: Displayable1.g_landscapeMode=(byte)value; break;
      case 26: Displayable1.g_KeysRotate=on; break;
      case 27: Displayable1.g_Light=(byte)value; break;
      case 28: Displayable1.g_AutoSleep=(byte)value; break;
      default: Displayable1.g_EyeGuard=(byte)value;
      }
    }
  }
